/*
 * Shows today's date, the saved city name and five daily times from PrayerTimes for the current
 * day of the month, then loads a banner ad. onCreateView inflates the layout, opens the shared
 * preferences and fills the views. setTimes looks up each time, turns it into a 12-hour string and
 * writes it into its TextView. onResume refreshes the times and hides the soft keyboard. setTimes
 * finds its views through rootView, so onCreateView must run before it.
 */
package ralretro.com.redatime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimesFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    SharedPreferences userSettings;
    SharedPreferences.Editor settingsEditor;
    View rootView;
    /**
     * Static, so it holds the view from the most recently created instance and can be reached
     * without a fragment reference.
     */
    public static TextView cityName;

    /**
     * Returns a new instance of this fragment.
     */
    public static TimesFragment newInstance() {
        TimesFragment fragment = new TimesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TimesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_times, container, false);
        userSettings = getActivity().getSharedPreferences("com.ralretro.rezatime", 0);
        settingsEditor = userSettings.edit();

        // Gives the full weekday, a two-digit day, the full month name and a four-digit year,
        // using the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("EEEE dd MMMM yyyy");
        ((TextView) rootView.findViewById(R.id.today)).setText(df.format(new Date()));

        cityName = (TextView) rootView.findViewById(R.id.cityName);
        // "----" is shown when no city name has been saved; if the read throws, the view keeps its
        // layout text.
        try {
            cityName.setText(userSettings.getString("cityName", "----"));
        } catch (Exception e) {
        }
        // Calendar.DATE is the day of the month (1 to 31), so the times are looked up by day of
        // the month only, not by month or year.
        int day = Calendar.getInstance().get(Calendar.DATE);

        setTimes(day);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        return rootView;
    }





    /**
     * A null fajr time leaves all five views unchanged.
     */
    public void setTimes(int day) {
        String time = PrayerTimes.getExactPrayerTime(day, PrayerTimes.FAJR);
        if (time != null) {
            // Hours above 12 lose 12 and are padded to two digits, while the minutes are kept as
            // text: "17:05" becomes "05:05", "12:10" stays "12:10", and "00:15" becomes "00:15".
            String  hour = time.split(":")[0];
            int h = Integer.parseInt(hour);
            String min = time.split(":")[1];
            if (h > 12) {
                h -= 12;
            }
            time = h + ":" + min;
            if (h < 10) {
                time = "0" + time;
            }
            final TextView fajr = (TextView) rootView.findViewById(R.id.fajr_time);
            fajr.setText(time);


            final TextView zuhur = (TextView) rootView.findViewById(R.id.zuhur_time);
            // Same 12-hour conversion as above, repeated for each of the remaining four times.
            time = PrayerTimes.getExactPrayerTime(day, PrayerTimes.ZUHUR);
            hour = time.split(":")[0];
            h = Integer.parseInt(hour);
            min = time.split(":")[1];
            if (h > 12) {
                h -= 12;
            }
            time = h + ":" + min;
            if (h < 10) {
                time = "0" + time;
            }
            zuhur.setText(time);



            final TextView sunrise = (TextView) rootView.findViewById(R.id.sunrise_time);
            time = PrayerTimes.getExactPrayerTime(day, PrayerTimes.SUNRISE);
            hour = time.split(":")[0];
            h = Integer.parseInt(hour);
            min = time.split(":")[1];
            if (h > 12) {
                h -= 12;
            }
            time = h + ":" + min;
            if (h < 10) {
                time = "0" + time;
            }
            sunrise.setText(time);


            final TextView ghurub = (TextView) rootView.findViewById(R.id.ghurub_time);
            time = PrayerTimes.getExactPrayerTime(day, PrayerTimes.MAGHRIB);
            hour = time.split(":")[0];
            h = Integer.parseInt(hour);
            min = time.split(":")[1];
            if (h > 12) {
                h -= 12;
            }
            time = h + ":" + min;
            if (h < 10) {
                time = "0" + time;
            }
            ghurub.setText(time);

            final TextView maghrib = (TextView) rootView.findViewById(R.id.maghrib_time);
            time = PrayerTimes.getExactPrayerTime(day, PrayerTimes.SHEA);
            hour = time.split(":")[0];
            h = Integer.parseInt(hour);
            min = time.split(":")[1];
            if (h > 12) {
                h -= 12;
            }
            time = h + ":" + min;
            if (h < 10) {
                time = "0" + time;
            }
            maghrib.setText(time);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The day is read again here so a fragment that is resumed after midnight shows the new
        // day's times.
        int day = Calendar.getInstance().get(Calendar.DATE);
        setTimes(day);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is null while the view is detached, and the keyboard is hidden only
        // when a token exists.
        if (getView() != null) {
            if (getView().getWindowToken() != null)
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
}
