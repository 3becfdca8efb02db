/*
 * Keeps a queue of upcoming prayer sounds in the private file "prayer_times" and drives a wake-up
 * alarm from the entry at its head. Callers collect entries with addAdanTime, then saveAdanTimes
 * writes the future ones and schedules the first. When AlarmReceiver fires, playTrack removes that
 * head entry and starts BackgroundAudioService, which calls startScheduledAlarms to arm the next
 * one. An empty queue produces lastNotification instead of an alarm. A separate one-time alarm
 * uses its own PendingIntent and the app preferences, and the file is the only state shared
 * between instances.
 */
package ralretro.com.redatime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

public class AdanAPI {
    /**
     * Parallel lists: index i of times, fileNames and tags describes one entry, and addAdanTime
     * keeps them aligned by appending to all three. They are in memory only and matter just until
     * saveAdanTimes writes them out.
     */
    private ArrayList<Calendar> times = new ArrayList<> ();
    private ArrayList<String> fileNames = new ArrayList<> ();
    private ArrayList<String> tags = new ArrayList<> ();
    /**
     * Queue alarm aimed at AlarmReceiver with request code 0, while pendingIntent2 targets
     * AlarmSingleReceiver with code 1, so either alarm can be set or cancelled without touching
     * the other.
     */
    private PendingIntent pendingIntent;
    private PendingIntent pendingIntent2;
    private static final String TAG = "RalreTroTAG";
    /**
     * Id of the queue-used-up notification; it differs from the service's foreground id 101, so
     * posting one never replaces the other.
     */
    public static final int LAST_NOTIFICATION = 102;
    private final Context context;

    public AdanAPI (Context context) {
        this.context = context;
        final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        final Intent alarmIntent2 = new Intent(context, AlarmSingleReceiver.class);

        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        pendingIntent2 = PendingIntent.getBroadcast(context, 1, alarmIntent2, 0);
    }

    /**
     * Entries are kept in call order and that order is written to the file; only the head is ever
     * scheduled, so times must be added earliest first for alarms to fire in sequence.
     */
    public void addAdanTime (Calendar time, String fileName, String tag) {
        times.add(time);
        fileNames.add(fileName);
        tags.add(tag);
    }

    public void saveAdanTimes () {
        String fileName = "prayer_times";
        String builder = "";

        try {
            // MODE_PRIVATE truncates the file, so each save replaces the whole queue rather than
            // appending to it.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            //The following lines are for simplicity of reading the file on alarm receiver
            //Each upcoming entry is written as tag, time and file name on separate lines
            for (int i = 0; i < times.size(); i++) {
                long mills = times.get(i).getTimeInMillis();

                // Past times are dropped: with now at 12:00, a Fajr entry for 05:00 today is not
                // written, while a Maghrib entry for 18:30 is.
                if (mills >= Calendar.getInstance().getTimeInMillis()) {
                    builder = tags.get(i) + "\n" + mills + "\n" + fileNames.get(i) + "\n";
                    fos.write(builder.getBytes());
                }
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Scheduling runs even if the write failed, using whatever the file then holds.
        startScheduledAlarms();
    }

    /**
     * Only the first two lines are read, the tag and the epoch-millisecond time of the head entry;
     * later entries wait until playTrack or skipPrayer removes the head.
     */
    public void startScheduledAlarms () {
        long mills = 0;
        InputStream inStream = null;
        String fileName = "prayer_times";
        try {
            inStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            InputStreamReader inputReader = new InputStreamReader(inStream);
            BufferedReader buffReader = new BufferedReader(inputReader);

            try {
                String tag = buffReader.readLine();
                Log.i(TAG, "Scheduled for: " + tag);

                String line = buffReader.readLine();
                buffReader.close();
                // A missing time line means the queue is empty, so the user is told and no alarm
                // is set.
                if (line == null) {
                    lastNotification();
                    return;
                } else {
                    mills = Long.parseLong(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long nextAlarmTime = mills;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first drops any earlier pending queue alarm, so exactly one queue alarm is
        // left at the head's time.
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);

        Toast.makeText(context, context.getResources().getString(R.string.enabled) + context.getString(R.string.isEnabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * The queue file is left as it is, so a later startScheduledAlarms resumes from its current
     * head.
     */
    public void cancelAll () {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        stopTrack();
        Toast.makeText(context, context.getResources().getString(R.string.enabled) + context.getString(R.string.isDisabled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the user that the queue is used up; its tap opens Settings, where Save schedules anew.
     */
    public void lastNotification () {
        Intent intent = new Intent(context, MainActivity.class);
        // Section 3 is the same value the service's stop path passes, so both lead to the Settings
        // screen.
        intent.putExtra("section", 3);
        // FLAG_UPDATE_CURRENT with request code 2 reuses one PendingIntent and refreshes its
        // extras on each post.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getString(R.string.lastNotification))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(LAST_NOTIFICATION, notification);
    }

    /*###### Preparation for Specialized Alarm Clock Start ########*/
    public void scheduleSingleAlarm (Calendar calendar) {
        long nextAlarmTime = calendar.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Setting again replaces any pending single alarm, so only the latest chosen time stays
        // armed.
        alarmManager.cancel(pendingIntent2);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent2);

        // Fields are not zero-padded: 07:05 is shown as "7:5".
        String temp = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        Toast.makeText(context,
                context.getResources().getString(R.string.enabledAlarm) + context.getString(R.string.isEnabled) + " " + temp,
                Toast.LENGTH_SHORT).show();
    }

    public void playSingleTrack () {
        Intent actionService = new Intent(context, BackgroundAudioService.class);
        actionService.setAction(BackgroundAudioService.STARTFOREGROUND_ACTION);

        SharedPreferences userSettings = context.getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
        // The sound name is the one AlarmFragment stored when the alarm was set, with "aman_doa"
        // when none was stored.
        String toBePlayed = userSettings.getString("alarmSong", "aman_doa");

        Log.i(TAG, toBePlayed);

        actionService.putExtra("tag", "alarm");
        actionService.putExtra("filename", toBePlayed);
        // This second "tag" extra replaces the first, so the service sees ALARM and does not
        // advance the prayer queue.
        actionService.putExtra("tag", "ALARM");

        context.startService(actionService);

        SharedPreferences.Editor settingsEditor = userSettings.edit();
        // The alarm is one-shot, so it is marked off once it fires and the switch shows disabled
        // next time.
        settingsEditor.putBoolean("isAlarmEnabled", false);
        settingsEditor.apply();
    }

    public void cancelSingleAlarm () {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent2);
        // This stops whatever the service is playing, a prayer sound included.
        stopTrack();
        Toast.makeText(context,
                context.getResources().getString(R.string.enabledAlarm) + " " + context.getString(R.string.isDisabled),
                Toast.LENGTH_SHORT).show();
    }
    /*###### Preparation for Specialized Alarm Clock End ########*/

    public void playTrack () {
        // Any sound already playing is stopped before the next one starts.
        stopTrack();
        Intent actionService = new Intent(context, BackgroundAudioService.class);
        actionService.setAction(BackgroundAudioService.STARTFOREGROUND_ACTION);

        InputStream inStream = null;
        String fileName = "prayer_times";
        try {
            inStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            InputStreamReader inputReader = new InputStreamReader(inStream);
            BufferedReader buffReader = new BufferedReader(inputReader);

            try {
                String tag = buffReader.readLine();

                // The time line of the head entry is read only to move past it.
                buffReader.readLine();
                String toBePlayed = buffReader.readLine();
                String builder = "";
                String temp;

                // Keep the remaining entries after the one being played
                while ((temp = buffReader.readLine()) != null) {
                    builder += temp + "\n";
                }
                buffReader.close();

                // Rewriting with the remaining lines pops the head: a file holding FAJR/t1/a then
                // ZUHUR/t2/b is left holding only ZUHUR/t2/b.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(builder.getBytes());
                fos.close();

                actionService.putExtra("tag", tag);
                actionService.putExtra("filename", toBePlayed);
                // With a prayer tag the service then calls startScheduledAlarms, which reads the
                // new head, t2 in that example.
                context.startService(actionService);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopTrack () {
        Intent actionService = new Intent(context, BackgroundAudioService.class);
        actionService.setAction(BackgroundAudioService.STOPFOREGROUND_ACTION);
        context.stopService(actionService);
    }

    /**
     * Removes the consecutive entries at the head whose tag equals the given one, then reschedules
     * from what is left. Given FAJR then ZUHUR, skipPrayer("FAJR") keeps only ZUHUR and moves the
     * alarm to its time.
     */
    public void skipPrayer(String tag) {
        InputStream inStream = null;
        String fileName = "prayer_times";
        try {
            inStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            InputStreamReader inputReader = new InputStreamReader(inStream);
            BufferedReader buffReader = new BufferedReader(inputReader);

            try {

                while (true) {
                    String compare = buffReader.readLine();
                    // At end of file compare is null: nothing is left, so the queue is emptied.
                    if (compare == null || !compare.equals(tag)) {
                        // First entry with another tag: keep it and everything after it
                        String builder = compare == null ? "" : compare + "\n";
                        String temp;

                        while ((temp = buffReader.readLine()) != null) {
                            builder += temp + "\n";
                        }
                        buffReader.close();

                        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        fos.write(builder.getBytes());
                        fos.close();

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The old alarm is cancelled here because an emptied queue makes
                        // startScheduledAlarms return before its own cancel.
                        alarmManager.cancel(pendingIntent);

                        startScheduledAlarms();
                        return;
                    }

                    Log.i(TAG, "Skipped: " + tag);
                    // These two readLine calls also consume the time and file-name lines of the
                    // skipped entry; without them the next loop pass would read a time as a tag.
                    Log.i(TAG, buffReader.readLine());
                    Log.i(TAG, buffReader.readLine());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
