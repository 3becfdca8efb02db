/*
 * Robolectric tests of MainActivity's start-up. They check the four pager pages and their titles,
 * the page picked by the "section" extra, and the intro dialog governed by the "intro" preference.
 * They also check the month check: when the stored "month" differs from the current one and a
 * location is saved, start-up fetches the month's times from a local HTTP server whose address is
 * stored under "url_server".
 */
package ralretro.com.redatime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: its pages, the page asked for, the intro, and the new month's times. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences userSettings = context.getSharedPreferences("com.ralretro.rezatime", 0);

    @Test
    public void startShowsTheFourPagesAndTheIntro() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        // Titles in pager order: times, Qibla, Alarm, Settings; the "section" numbers used
        // elsewhere follow this order.
        assertEquals(4, pages.getCount());
        assertEquals("Prayer times", pages.getPageTitle(0));
        assertEquals("Qibla", pages.getPageTitle(1));
        assertEquals("Alarm", pages.getPageTitle(2));
        assertEquals("Settings", pages.getPageTitle(3));
        assertEquals(0, pager.getCurrentItem());
        // Each page's own view is up.
        for (int id : new int[]{R.id.fajr_time, R.id.qiblaDirection, R.id.timePicker, R.id.cityNameSettings}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals(context.getString(R.string.introText), shadowOf(intro).getMessage().toString());
    }

    @Test
    public void sectionOpensItsPageAndTheIntroStaysOffWhenSwitchedOff() {
        userSettings.edit().putBoolean("intro", false).commit();
        Intent intent = new Intent(context, MainActivity.class).putExtra("section", 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // No dialog was built in this test, so the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startInANewMonthFetchesItsTimesForTheSavedLocation() throws Exception {
        HttpServer server = PrayerTimesServer.start();
        try {
            int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // The stored month is set to the month after this one (thisMonth % 12 + 1, so December
            // 12 becomes 1), so it never equals the current month and start-up must fetch.
            // "result" is an empty object until the fetch replaces it.
            userSettings.edit()
                    .putString("url_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .putInt("hasLocation", 1)
                    .putLong("latitude1", Double.doubleToLongBits(30.0444))
                    .putLong("longitude1", Double.doubleToLongBits(31.2357))
                    .putInt("month", thisMonth % 12 + 1)
                    .putString("result", "{}")
                    .commit();
            // AsyncTask work queues here instead of running, so the test decides when the fetch
            // happens.
            PausedExecutorService fetches = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(fetches);

            Robolectric.buildActivity(MainActivity.class).setup();
            // runAll returns how many tasks it ran; more than zero means start-up did begin a
            // fetch.
            assertTrue(fetches.runAll() > 0);
            // Idling the main looper delivers the task's result, which stores "month" and
            // "result".
            shadowOf(context.getMainLooper()).idle();

            Calendar now = Calendar.getInstance();
            assertEquals(thisMonth, userSettings.getInt("month", 0));
            // The expected month uses the phone's current offset in hours as a double, for example
            // 5.5 for +5:30.
            assertEquals(PrayerTimesServer.month(30.0444, 31.2357, now.get(Calendar.YEAR), thisMonth,
                    TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 3600000.0), userSettings.getString("result", ""));

            // In the same month the start fetches nothing.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertFalse(fetches.hasQueuedTasks());
        } finally {
            // Stopped in finally so its port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
