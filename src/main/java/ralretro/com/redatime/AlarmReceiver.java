package ralretro.com.redatime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver{

    public AlarmReceiver () { }

    /**
     * Fired by the prayer alarm; playTrack takes the head of the queue and starts the audio
     * service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //Create an AdanAPI object to play the scheduled track
        AdanAPI adan = new AdanAPI(context);
        adan.playTrack();
    }
}
