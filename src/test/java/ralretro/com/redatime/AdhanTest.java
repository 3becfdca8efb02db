/*
 * Robolectric tests that drive the adhan queue through the real screens and check what it leaves
 * behind. Each test turns the adhan on from the Settings page, then fires the next scheduled
 * alarm, idles the main looper and starts BackgroundAudioService with the intent the alarm's
 * receiver started. It then checks the queue file "prayer_times", the alarms still armed, the
 * media players and the PlayerActivity screen. setUp stores a month of identical daily times under
 * "result", so every expected time is fixed. localHour moves the JVM default time zone so that
 * "now" is a chosen hour, and tearDown puts the zone back.
 */
package ralretro.com.redatime;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adhan queue and its alarm, playback, the player screen and the single alarm. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences userSettings = context.getSharedPreferences("com.ralretro.rezatime", 0);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Filled by the create listener in creation order, so index 0 is the first sound the service
     * plays, index 1 the next, and so on.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Captured before any test runs, because localHour replaces the JVM-wide default zone and
     * later tests must not inherit it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // The phone's media: each sound lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every new player's shadow is recorded here, so the tests can read its source and whether
        // it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A month of stored times, the same each day.
        StringBuilder month = new StringBuilder("{");
        // Keys run from "1" to "31", so today's date finds an entry in any month, whatever its
        // length.
        for (int day = 1; day <= 31; day++) {
            month.append(day > 1 ? "," : "").append('"').append(day).append("\":{\"fajr\":\"5:00\",\"sunrise\":\"6:30\","
                    + "\"zuhr\":\"12:00\",\"asr\":\"15:30\",\"maghrib\":\"18:00\",\"isha\":\"19:30\"}");
        }
        // commit writes synchronously, so the activity built next already sees these times;
        // "intro" off keeps the intro dialog from covering the pages.
        userSettings.edit().putString("result", month.append('}').toString()).putBoolean("intro", false).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Puts the phone in a time zone where it is now the given hour of the day. */
    private static void localHour(int hour) {
        // Works out the whole-hour GMT offset at which the local hour equals the target. For
        // example, target 0 at 15:xx UTC gives -15, which wraps to +9, and the zone becomes
        // "GMT+9".
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Folds the offset into -12..+14, the span of real zone offsets, by adding or taking away
        // a day.
        offset += offset < -12 ? 24 : offset > 14 ? -24 : 0;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    /** The queue file's records: tag, epoch millis, sound name. */
    private List<String[]> queue() throws Exception {
        List<String[]> records = new ArrayList<>();
        // The file holds three lines per record (tag, epoch millis, sound name), so each loop pass
        // reads one tag and then the two lines after it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("prayer_times")));
        String tag;
        while ((tag = reader.readLine()) != null) {
            records.add(new String[]{tag, reader.readLine(), reader.readLine()});
        }
        return records;
    }

    private static long at(String[] record) {
        return Long.parseLong(record[1]);
    }

    /** Today at the given time, to the second. */
    private static long today(int hour, int minute) {
        // Fixes hour, minute and second but leaves the current milliseconds in place; the division
        // by 1000 drops them, so callers also divide queued millis by 1000 before comparing.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        return time.getTimeInMillis() / 1000;
    }

    private MainActivity switchAdhanOn() {
        // Opens the Settings page (position 3). Fajr's delay is set to position 1, which the first
        // test reads as five minutes, before the switch builds the queue.
        MainActivity activity = SettingsFragmentTest.open(context, 3).get();
        View settings = SettingsFragmentTest.page(activity, 3);
        ((Spinner) settings.findViewById(R.id.fajr_delay)).setSelection(1);
        ((Switch) settings.findViewById(R.id.enable_switch)).setChecked(true);
        return activity;
    }

    /** Fires the next alarm and runs the service with what its receiver started. */
    private ServiceController<BackgroundAudioService> fireAndPlay() {
        // The receiver runs only once the main looper is idled, and it is the receiver that starts
        // the service intent picked up on the next line.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(context).getNextStartedService();
        // startId 1 is the first command; later commands to the same service use 2 and 3 so that
        // each one counts as a new start.
        return Robolectric.buildService(BackgroundAudioService.class, play).create().startCommand(0, 1);
    }

    private PlayerActivity openPlayer() {
        // Uses the activity intent the service started, so the screen gets the same "tag" and
        // "content" extras a user would see.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
    }

    @Test
    public void switchingTheAdhanOnQueuesTheRestOfTheMonthAndOffCancelsIt() throws Exception {
        // At local midnight all of today's prayers are still ahead, so today's records are queued
        // in full.
        localHour(0);
        MainActivity activity = switchAdhanOn();

        List<String[]> queue = queue();
        Calendar now = Calendar.getInstance();
        // Nine records a day (Fajr, Zuhur and Maghrib, each with quran, azan and doa) for each day
        // from today through the month's last day. On the 30th of a 31-day month that is 9 × 2 =
        // 18.
        assertEquals(9 * (now.getActualMaximum(Calendar.DATE) - now.get(Calendar.DATE) + 1), queue.size());
        for (String[] record : queue) {
            assertTrue(at(record) >= now.getTimeInMillis());
        }
        String[] today = {"FAJR fatiha_quran", "FAJR azan", "FAJR sabah_doa", "ZUHUR three_mix_quran", "ZUHUR azan",
                "ZUHUR aman_doa", "MAGHRIB qiyama_quran", "MAGHRIB azan", "MAGHRIB toba_doa"};
        for (int i = 0; i < today.length; i++) {
            assertEquals(today[i], queue.get(i)[0] + " " + queue.get(i)[2]);
            // Times must rise strictly, because the queue is played from its head in file order.
            assertTrue(i == 0 || at(queue.get(i - 1)) < at(queue.get(i)));
        }
        // The adhan at Fajr, Zuhur and Maghrib (sunset + 15 min); Fajr's doa 264 s plus 5 minutes' delay later.
        assertEquals(today(5, 0), at(queue.get(1)) / 1000);
        assertEquals(today(12, 0), at(queue.get(4)) / 1000);
        assertEquals(today(18, 15), at(queue.get(7)) / 1000);
        assertEquals(at(queue.get(1)) + 264000 + 5 * 60000, at(queue.get(2)));
        // The armed alarm is the queue's head, the quran before Fajr's azan, and not the azan
        // itself.
        assertEquals(at(queue.get(0)), alarms.peekNextScheduledAlarm().triggerAtTime);

        ((Switch) SettingsFragmentTest.page(activity, 3).findViewById(R.id.enable_switch)).setChecked(false);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theAlarmPlaysTheHeadOfTheQueueAndStopReturnsToSettings() throws Exception {
        localHour(0);
        switchAdhanOn();
        List<String[]> queued = queue();

        // Firing consumes the head record; the service then arms the alarm for the record that is
        // now first.
        ServiceController<BackgroundAudioService> service = fireAndPlay();
        // The queue lost its head, and its new head is armed.
        assertEquals(queued.size() - 1, queue().size());
        assertEquals(queued.get(1)[1], queue().get(0)[1]);
        assertEquals(at(queued.get(1)), alarms.peekNextScheduledAlarm().triggerAtTime);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Prayer time Fajr", shadowOf(notification).getContentText().toString());
        assertTrue(players.get(0).isReallyPlaying());
        // The player's source is the raw resource named in the fired record.
        assertTrue(players.get(0).getSourceUri().toString().endsWith("/raw/fatiha_quran"));

        PlayerActivity player = openPlayer();
        assertEquals("Prayer time Fajr", ((TextView) player.findViewById(R.id.content)).getText().toString());
        // Stop finishes the screen and sends the stop action, which the next line delivers to the
        // running service as its second command.
        player.findViewById(R.id.stopButton).performClick();
        assertTrue(player.isFinishing());
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service is what leaves the first player no longer playing.
        assertFalse(players.get(0).isReallyPlaying());
        Intent main = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A prayer tag reopens the app on the Settings page (3), where the adhan switch lives.
        assertEquals(3, main.getIntExtra("section", 0));

        // The notification's tap reopens the player screen.
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals("Prayer time Fajr", ((TextView) openPlayer().findViewById(R.id.content)).getText().toString());

        // The single alarm rings while the next sound plays: that sound stops for the alarm's.
        service = fireAndPlay();
        new AdanAPI(context).playSingleTrack();
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        // players 1 is the second queued sound and players 2 is the single alarm's sound, which
        // replaces it.
        assertFalse(players.get(1).isReallyPlaying());
        assertTrue(players.get(2).isReallyPlaying());
    }

    @Test
    public void skipDropsTheRestOfThisPrayerAndKeepsTheSingleAlarm() throws Exception {
        localHour(0);
        MainActivity activity = switchAdhanOn();
        ((Switch) SettingsFragmentTest.page(activity, 2).findViewById(R.id.enable_switch)).setChecked(true);
        fireAndPlay();

        openPlayer().findViewById(R.id.skipButton).performClick();
        // The Fajr quran was consumed by the fired alarm; Skip drops Fajr's azan and doa, so
        // Zuhur's quran is now the head.
        assertEquals("ZUHUR three_mix_quran", queue().get(0)[0] + " " + queue().get(0)[2]);
        List<Long> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed.add(alarm.triggerAtTime);
        }
        // Exactly two alarms remain: the single alarm and the new queue head.
        assertEquals(2, armed.size());
        assertTrue(armed.contains(at(queue().get(0))));
    }

    @Test
    public void skippingTheLastPrayerEmptiesTheQueueAndTellsTheUser() throws Exception {
        localHour(0);
        // A hand-written queue in the same three-line format, holding only Maghrib's doa at 18:15
        // today in millis.
        FileOutputStream queue = context.openFileOutput("prayer_times", Context.MODE_PRIVATE);
        queue.write(("MAGHRIB\n" + (today(18, 15) * 1000) + "\ntoba_doa\n").getBytes());
        queue.close();
        Intent screen = new Intent(context, PlayerActivity.class).putExtra("tag", "MAGHRIB").putExtra("content", "");

        Robolectric.buildActivity(PlayerActivity.class, screen).setup().get().findViewById(R.id.skipButton).performClick();
        assertTrue(queue().isEmpty());
        // With nothing left to play, no alarm stays armed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Notification last = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AdanAPI.LAST_NOTIFICATION);
        assertEquals(context.getString(R.string.lastNotification), shadowOf(last).getContentText().toString());
        // Tapping the notification opens the app on the Settings page.
        assertEquals(3, shadowOf(last.contentIntent).getSavedIntent().getIntExtra("section", 0));
    }

    @Test
    public void theSingleAlarmPlaysItsSoundOnceAndStopReturnsToTheAlarmPage() {
        // At local noon, 6:30 today has already passed.
        localHour(12);
        View alarm = SettingsFragmentTest.page(SettingsFragmentTest.open(context, 2).get(), 2);
        TimePicker time = (TimePicker) alarm.findViewById(R.id.timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(30);
        ((Spinner) alarm.findViewById(R.id.alarmSelector)).setSelection(2);
        Switch enable = (Switch) alarm.findViewById(R.id.enable_switch);
        enable.setChecked(true);
        // 6:30 has passed today, so it rings tomorrow.
        assertEquals(today(6, 30) + 24 * 3600, alarms.peekNextScheduledAlarm().triggerAtTime / 1000);
        enable.setChecked(false);
        // Switching off cancels the pending alarm, and switching on again re-arms it for the same
        // time.
        assertNull(alarms.peekNextScheduledAlarm());
        enable.setChecked(true);

        ServiceController<BackgroundAudioService> service = fireAndPlay();
        // Ringing clears the saved enabled flag and leaves no alarm armed, so the alarm sounds
        // once and does not repeat.
        assertFalse(userSettings.getBoolean("isAlarmEnabled", true));
        assertTrue(players.get(0).getSourceUri().toString().endsWith("/raw/fraj_doa"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        PlayerActivity player = openPlayer();
        assertEquals("Alarm", ((TextView) player.findViewById(R.id.content)).getText().toString());

        player.findViewById(R.id.stopButton).performClick();
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        // The single alarm's stop returns to the Alarm page (2), not to Settings.
        assertEquals(2, shadowOf(context).getNextStartedActivity().getIntExtra("section", 0));
    }
}
