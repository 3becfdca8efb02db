/*
 * Receives the one-time alarm broadcast armed by AdanAPI.scheduleSingleAlarm and calls
 * playSingleTrack, which plays the chosen sound and marks the alarm disabled.
 */
package ralretro.com.redatime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmSingleReceiver extends BroadcastReceiver {
    private static final String TAG = "RalreTroTAG";

    public AlarmSingleReceiver () { }

    @Override
    public void onReceive(Context context, Intent intent) {
        AdanAPI adan = new AdanAPI(context);
        Log.i(TAG, "AlarmSingleReceiver");
        adan.playSingleTrack();
    }
}
