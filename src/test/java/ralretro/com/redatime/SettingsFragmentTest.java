/*
 * Robolectric tests of the Settings page. They type into the city field and wait for the
 * geocoder's list, pick a place and save. The save fetches the month's times from a local HTTP
 * server, which answers for the chosen place and the phone's zone offset. The tests then check
 * what the Prayer times page shows and that the saved choices come back after a new start. setUp
 * points "url_server" at the server and holds AsyncTask work in a paused executor, so each test
 * runs fetches when it chooses. open and page are shared with AdhanTest.
 */
package ralretro.com.redatime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the city search, the month's times it fetches, and the saved choices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences userSettings = context.getSharedPreferences("com.ralretro.rezatime", 0);
    private final PausedExecutorService fetches = new PausedExecutorService();
    private HttpServer server;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = PrayerTimesServer.start();
        // The port is picked when the server starts, so the stored URL is rebuilt for each test.
        userSettings.edit().putString("url_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
    }

    @After
    public void tearDown() {
        server.stop(0);
        TimeZone.setDefault(zone);
    }

    /**
     * setup runs the whole create, start and resume cycle, so every page's view exists when this
     * returns.
     */
    static ActivityController<MainActivity> open(Context context, int section) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("section", section)).setup();
    }

    /** The root view of the page at the given position. */
    static View page(MainActivity activity, int position) {
        // Finds the fragment by the tag form "android:switcher:<pager id>:<position>", which
        // FragmentPagerAdapter gives the fragment at each position.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Types into the city field and waits for the geocoder's list. */
    private static AutoCompleteTextView type(MainActivity activity, String text) {
        AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.cityNameSettings);
        // Focus comes first, because the field starts filtering only while it has focus.
        city.requestFocus();
        city.setText(text);
        // Idling every looper lets the filter's worker thread finish its geocoder call; the main
        // looper is idled again afterwards so the results get published to the adapter.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return city;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** "H:MM" in 24-hour time, plus some minutes, as TimesFragment shows it. */
    private static String twelveHour(String time, int plusMinutes) {
        // Converts to total minutes and adds the offset. For example, "18:00" plus 15 gives 1095
        // minutes, hour 18, which becomes 6, so the result is "06:15".
        int minutes = Integer.parseInt(time.split(":")[0]) * 60 + Integer.parseInt(time.split(":")[1]) + plusMinutes;
        // Only hours above 12 are reduced, so "12:00" stays "12:00"; minutes % 60 keeps a carried
        // hour out of the minutes.
        int hour = minutes / 60 > 12 ? minutes / 60 - 12 : minutes / 60;
        return String.format("%02d:%02d", hour, minutes % 60);
    }

    @Test
    public void pickingACityAndSavingFetchesAndShowsTodaysTimes() throws Exception {
        // A phone set to a half-hour time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ActivityController<MainActivity> controller = open(context, 3);
        MainActivity activity = controller.get();

        AutoCompleteTextView city = type(activity, "me");
        // The geocoder finds two places for "me"; Medina is the second, at index 1.
        assertEquals(2, city.getAdapter().getCount());
        assertEquals("Medina, Saudi Arabia", city.getAdapter().getItem(1));
        // The user picks the second listed place.
        city.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        city.setListSelection(1);
        city.performCompletion();
        assertEquals("Medina, Saudi Arabia", city.getText().toString());
        page(activity, 3).findViewById(R.id.saveButton).performClick();
        // Save queues the month's fetch, and runAll runs it here; the idle after it delivers the
        // result to the main thread.
        assertTrue(fetches.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();

        Calendar now = Calendar.getInstance();
        String result = userSettings.getString("result", "");
        // The stand-in answered for Medina's own latitude and longitude, and GMT+5:30.
        assertEquals(PrayerTimesServer.month(24.4672, 39.6024, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                5.5), result);
        assertEquals(now.get(Calendar.MONTH) + 1, userSettings.getInt("month", 0));

        // Back in the app, the Prayer times page shows the city and today's times.
        controller.pause().resume();
        View times = page(activity, 0);
        assertEquals("Medina, Saudi Arabia", text(times, R.id.cityName));
        JSONObject today = new JSONObject(result).getJSONObject(String.valueOf(now.get(Calendar.DATE)));
        assertEquals(twelveHour(today.getString("fajr"), 0), text(times, R.id.fajr_time));
        assertEquals(twelveHour(today.getString("sunrise"), 0), text(times, R.id.sunrise_time));
        assertEquals(twelveHour(today.getString("zuhr"), 0), text(times, R.id.zuhur_time));
        assertEquals(twelveHour(today.getString("maghrib"), 0), text(times, R.id.ghurub_time));
        // The maghrib field shows sunset plus 15 minutes; the ghurub field shows sunset itself.
        assertEquals(twelveHour(today.getString("maghrib"), 15), text(times, R.id.maghrib_time));
    }

    @Test
    public void aNameThatMatchesNothingListsNothingAndSaveKeepsTheOldCity() {
        userSettings.edit().putString("cityName", "Cairo, Egypt").commit();
        MainActivity activity = open(context, 3).get();

        // With no match, the adapter is empty, so there is no place to pick.
        assertEquals(0, type(activity, "zzz").getAdapter().getCount());
        page(activity, 3).findViewById(R.id.saveButton).performClick();

        // Nothing was queued, so saving without a pick starts no fetch, and the old city stays in
        // both the preferences and the times page.
        assertFalse(fetches.hasQueuedTasks());
        assertEquals("Cairo, Egypt", userSettings.getString("cityName", ""));
        assertEquals("Cairo, Egypt", text(page(activity, 0), R.id.cityName));
    }

    @Test
    public void choicesSurviveARestart() {
        View settings = page(open(context, 3).get(), 3);
        ((Switch) settings.findViewById(R.id.intro_switch)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.zuhur_delay)).setSelection(4);
        settings.findViewById(R.id.fajr_azan).performClick();
        settings.findViewById(R.id.maghrib_doa).performClick();

        // A fresh activity reads everything back from the preferences, so each value checked below
        // must have been written when it was changed.
        settings = page(open(context, 3).get(), 3);
        assertFalse(((Switch) settings.findViewById(R.id.intro_switch)).isChecked());
        // Spinner position 4 holds the entry "20".
        assertEquals("20", ((Spinner) settings.findViewById(R.id.zuhur_delay)).getSelectedItem());
        assertFalse(((CheckBox) settings.findViewById(R.id.fajr_azan)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.maghrib_doa)).isChecked());
        // Boxes that were not clicked stay checked, so each click above toggled only its own box.
        assertTrue(((CheckBox) settings.findViewById(R.id.fajr_quraan)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.enable_switch)).isChecked());
    }
}
