/*
 * Foreground service that plays a sound from the app's raw resources for a prayer time or the
 * one-time alarm. A start request builds the notification text from the tag, opens PlayerActivity,
 * begins playback under an ongoing notification and, for prayer tags, arms the next queued alarm
 * through AdanAPI. Tapping that notification sends MAIN_ACTION back here to reopen the player
 * screen, and STOPFOREGROUND_ACTION ends the service and opens MainActivity. The player is static,
 * so it stays shared across start commands and service instances until onDestroy releases it.
 */
package ralretro.com.redatime;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class BackgroundAudioService extends Service {

    public BackgroundAudioService() { }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Static so a later start command can release a sound still held from an earlier one.
     */
    private static MediaPlayer player;
    private static final String TAG = "RalreTroTAG";

    public static final String STARTFOREGROUND_ACTION = "com.truiton.foregroundservice.action.startforeground";
    public static final String STOPFOREGROUND_ACTION = "com.truiton.foregroundservice.action.stopforeground";
    public static final String MAIN_ACTION = "com.truiton.foregroundservice.action.main";
    /**
     * Foreground notification id; AdanAPI uses 102 for its own notification, so the two never
     * collide.
     */
    public static final int FOREGROUND_SERVICE = 101;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The text is the localised prayer-time label plus the prayer name, such as the label
        // followed by the Zuhur string for "ZUHUR". ALARM replaces the whole text, and an unknown
        // tag leaves the label with a trailing space.
        String content = getApplicationContext().getResources().getString(R.string.prayerTime) + " ";
        final AdanAPI adan = new AdanAPI(this);

        if (intent != null) {
            String tag = intent.getStringExtra("tag");
            if (tag == null) {
                // A missing tag counts as the one-time alarm, so the queue is not advanced and the
                // stop path opens section 2.
                tag = "ALARM";
            }

            switch (tag) {
                case "FAJR":
                    content += getApplicationContext().getResources().getString(R.string.fajr);
                    break;
                case "ZUHUR":
                    content += getApplicationContext().getResources().getString(R.string.zuhur);
                    break;
                case "MAGHRIB":
                    content += getApplicationContext().getResources().getString(R.string.maghrib);
                    break;
                case "ALARM":
                    content = getApplicationContext().getResources().getString(R.string.alarm);
                    break;
            }

            if (intent.getAction() != null) {
                if (intent.getAction().equals(MAIN_ACTION)) {
                    Intent i = new Intent(this, PlayerActivity.class);
                    i.putExtra("content", content);
                    i.putExtra("tag", tag);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else if (intent.getAction().equals(STARTFOREGROUND_ACTION)) {
                    // By now playTrack has removed the entry that fired, so this arms the next
                    // one; the one-time alarm is not in the queue and is skipped.
                    if (!tag.equals("ALARM")) {
                        adan.startScheduledAlarms();
                    }

                    Intent i = new Intent(this, PlayerActivity.class);
                    i.putExtra("content", content);
                    i.putExtra("tag", tag);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    startAction(intent, content, tag);
                } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
                    stopForeground(true);
                    stopSelf();
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("section", 3);

                   // The one-time alarm returns to section 2, while prayer sounds return to
                   // section 3.
                   if (tag.equals("ALARM")) {
                        i.putExtra("section", 2);
                    }

                    startActivity(i);
                }
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above turns into a no-op.
        return START_STICKY;
    }
    public void startAction(Intent intent, String content, String tag) {
        String fileName = intent.getStringExtra("filename");

        Log.i(TAG, "Received Start Foreground Intent ");

        Intent notificationIntent = new Intent(this, BackgroundAudioService.class);
        notificationIntent.setAction(MAIN_ACTION);
        notificationIntent.putExtra("tag", tag);
        notificationIntent.putExtra("filename", fileName);
        // FLAG_UPDATE_CURRENT rewrites the extras, so a tap always carries the current tag and
        // file name.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setTicker("")
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();
        startForeground(FOREGROUND_SERVICE,
                notification);

        String uriPath = "android.resource://" + getPackageName() + "/raw/" + fileName;
        Uri uri = Uri.parse(uriPath);
        // A sound still playing from an earlier start command is stopped and released first.
        if (player != null) player.release();
        player = MediaPlayer.create(this, uri);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try{
            player.setLooping(false);
            player.setVolume(100,100);
            player.start();
            // When the sound ends, the player is released through onDestroy and the notification
            // is removed.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onDestroy();
                    stopForeground(true);
                    getApplicationContext().getSharedPreferences("com.ralretro.rezatime", MODE_PRIVATE);
                 }
            });
        } catch(Exception e){
            Toast.makeText(this,"Error Playing File",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroyed");

        // The null check and reset let onDestroy run twice, once from the completion listener and
        // once from the system, with the second call doing nothing.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "Low memory");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(TAG, "in onRebind");
    }
}
