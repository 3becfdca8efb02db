package ralretro.com.redatime;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.Calendar;

/**
 * The launcher: the four pages in a ViewPager, opened on the page given by the "section" extra.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TimesFragment reads the stored times through PrayerTimes, so this comes before any page.
        PrayerTimes.setContext(this);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // All four pages stay alive: SettingsFragment writes TimesFragment.cityName when it saves.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), this));
        // The "section" extra picks the opening page: 0 Prayer times, 1 Qibla, 2 Alarm, 3
        // Settings. Without the extra it opens on 0.
        viewPager.setCurrentItem(getIntent().getIntExtra("section", 0));

        SharedPreferences userSettings = getSharedPreferences("com.ralretro.rezatime", 0);
        // A new month needs its own times, fetched for the saved location.
        if (userSettings.getInt("hasLocation", 0) == 1
                && PrayerTimes.month != Calendar.getInstance().get(Calendar.MONTH) + 1) {
            // The coordinates are stored as the raw bits of a double, so they are read back with
            // longBitsToDouble. A missing key reads as 0 bits, which is 0.0.
            PrayerTimes.setData(Double.longBitsToDouble(userSettings.getLong("latitude1", 0)),
                    Double.longBitsToDouble(userSettings.getLong("longitude1", 0)));
            PrayerTimes.getPrayTimes();
        }

        // "intro" defaults to true, so the dialog shows on every start until it is switched off.
        if (userSettings.getBoolean("intro", true)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.introText)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
