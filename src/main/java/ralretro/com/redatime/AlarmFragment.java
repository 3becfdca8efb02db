/*
 * Settings screen for the one-time alarm: restoreSettings fills the time picker and sound spinner
 * from the shared preferences, and the switch and Save button write them back. Turning the alarm
 * on saves the settings, maps the chosen spinner position to a sound name and asks
 * AdanAPI.scheduleSingleAlarm for the next occurrence of the picked time. Turning it off cancels
 * through AdanAPI.cancelSingleAlarm. An interstitial ad is loaded at view creation, reloaded after
 * each close and shown when the alarm is enabled, and a banner ad is loaded at the bottom.
 */
package ralretro.com.redatime;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

/**
 * Settings screen for the single alarm: time picker, sound choice and an on/off switch, all kept
 * in the "com.ralretro.rezatime" preferences.
 */
public class AlarmFragment extends Fragment implements View.OnClickListener {
    private TimePicker alarmTime;
    private View rootView;
    /**
     * Static, so it is shared by all instances; it is assigned in onCreateView before any other
     * method reads it.
     */
    static SharedPreferences userSettings;

    /**
     * One editor per view creation, reused by every save so the values apply to the same
     * preferences file.
     */
    SharedPreferences.Editor settingsEditor;
    Spinner alarmSelector;
    Location userLocation;
    InterstitialAd mInterstitialAd;
    private static final String TAG = "RalreTroTAG";

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public AlarmFragment() {
        // Required empty public constructor
    }

    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_alarm, container, false);

        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // A fresh ad is requested once one is closed, so the next enable has a loaded ad to show.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();

        alarmTime = (TimePicker) rootView.findViewById(R.id.timePicker);
        userSettings = getActivity().getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
        settingsEditor = userSettings.edit();
        alarmSelector = (Spinner) rootView.findViewById(R.id.alarmSelector);

        // Runs only after alarmTime and alarmSelector are found, since it writes into both views.
        restoreSettings();

        final Switch enableSwitch = (Switch) rootView.findViewById(R.id.enable_switch);
        // The stored state is applied before the listener below is attached, so restoring it
        // schedules or cancels nothing.
        if (!userSettings.getBoolean("isAlarmEnabled", false)) {
            enableSwitch.setChecked(false);
        } else {
            enableSwitch.setChecked(true);
        }

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    stopAlarmService();
                    settingsEditor.putBoolean("isAlarmEnabled", false);
                    settingsEditor.apply();
                } else {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }

                    settingsEditor.putBoolean("isAlarmEnabled", true);
                    settingsEditor.apply();
                    // The picked values are stored first so restoreSettings shows them later;
                    // alarmSetup itself reads the views directly.
                    saveSettings();
                    alarmSetup();
                }
            }
        });

        Button save = (Button) rootView.findViewById(R.id.saveButton);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();

                // When the switch is off, turning it on fires its listener, which saves and
                // schedules, so each branch schedules once.
                if (enableSwitch.isChecked()) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                    saveSettings();
                    alarmSetup();
                } else {
                    enableSwitch.setChecked(true);
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                //Hide the keyboard
                if (getView() != null && getView().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        return rootView;
    }

    public void stopAlarmService () {
        AdanAPI adan = new AdanAPI(getActivity());
        adan.cancelSingleAlarm();
    }

    private void saveSettings () {
        // Stored as unpadded "hour:minute", such as "7:5"; restoreSettings splits on the colon and
        // parses both parts, so the format must stay two integers joined by ':'.
        String timeString = alarmTime.getCurrentHour().toString() + ":" + alarmTime.getCurrentMinute();
        settingsEditor.putString("alarmTime", timeString);
        settingsEditor.putInt("alarmSpinner", alarmSelector.getSelectedItemPosition());
        settingsEditor.apply();
        settingsEditor.commit();
    }

    private void restoreSettings () {
        int hour;
        int min;

        // The default "0:0" puts the picker at midnight when nothing was saved.
        String timeString = userSettings.getString("alarmTime","0:0");
        hour = Integer.parseInt(timeString.split(":")[0]);
        min = Integer.parseInt(timeString.split(":")[1]);

        alarmTime.setCurrentHour(hour);
        alarmTime.setCurrentMinute(min);
        alarmTime.setIs24HourView(true);

        alarmSelector.setSelection(userSettings.getInt("alarmSpinner", 0));
    }

    @Override
    public void onClick(View v) {
        saveSettings();

        Switch enableSwitch = (Switch) rootView.findViewById(R.id.enable_switch);

        if (enableSwitch != null) {
            enableSwitch.setChecked(true);
            alarmSetup();
        }
    }

    /**
     * Builds today's date at the picked hour and minute with seconds at zero, and moves it one day
     * ahead if that moment has already passed. With now at 22:30 and 06:15 picked, today 06:15 is
     * past, so the alarm goes to 06:15 tomorrow; a lenient Calendar rolls day 31 plus one into the
     * next month.
     */
    private void alarmSetup () {
        int hour = alarmTime.getCurrentHour();
        int min = alarmTime.getCurrentMinute();

        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        if (now.getTimeInMillis() > calendar.getTimeInMillis()) {
            int day = calendar.get(Calendar.DAY_OF_MONTH) + 1;
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        String sound = "";

        // Positions 0 to 3 map to raw sound names; any other position leaves the name empty.
        switch (alarmSelector.getSelectedItemPosition()) {
            case 0:
                sound = "aman_doa";
                break;
            case 1:
                sound = "toba_doa";
                break;
            case 2:
                sound = "fraj_doa";
                break;
            case 3:
                sound = "sabah_doa";
                break;
        }

        // playSingleTrack reads this value when the alarm fires.
        settingsEditor.putString("alarmSong", sound);
        settingsEditor.apply();
        settingsEditor.commit();

        AdanAPI adan = new AdanAPI(getActivity());
        adan.scheduleSingleAlarm(calendar);
    }
}
