package ralretro.com.redatime;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the direction of the Kaaba from the saved location, with an arrow that the compass keeps
 * turned toward it.
 */
public class QiblaFragment extends Fragment implements SensorEventListener {
    private static final double KAABA_LATITUDE = 21.4225, KAABA_LONGITUDE = 39.8262;

    private View rootView;
    private SensorManager sensorManager;
    /**
     * Whole degrees from 0 to 359, set in onResume and read by every compass event.
     */
    private long bearing;

    public static QiblaFragment newInstance() {
        QiblaFragment fragment = new QiblaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QiblaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qibla, container, false);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read here, so a location saved in Settings shows when the app comes back.
        SharedPreferences userSettings = getActivity().getSharedPreferences("com.ralretro.rezatime", 0);
        TextView direction = (TextView) rootView.findViewById(R.id.qiblaDirection);
        if (userSettings.getInt("hasLocation", 0) == 1) {
            bearing = bearing(Double.longBitsToDouble(userSettings.getLong("latitude1", 0)),
                    Double.longBitsToDouble(userSettings.getLong("longitude1", 0)));
            direction.setText(getString(R.string.qiblaDirection, bearing));
            // The compass is only listened to when there is a location to point from. onPause
            // drops the listener so it stops while the page is away.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            direction.setText(R.string.pickCity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    /**
     * The great-circle initial bearing from the given place to the Kaaba, in whole degrees
     * clockwise from north.
     */
    static long bearing(double latitude, double longitude) {
        double phi1 = Math.toRadians(latitude), phi2 = Math.toRadians(KAABA_LATITUDE);
        double deltaLambda = Math.toRadians(KAABA_LONGITUDE - longitude);
        double theta = Math.atan2(Math.sin(deltaLambda) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda));
        // atan2 gives -180 to 180 degrees, and adding 360 then taking the rest maps that to 0 to
        // 359. For example, -45 becomes 315. Rounding comes first, so 359.6 becomes 360 and then
        // 0.
        return Math.round(Math.toDegrees(theta) + 360) % 360;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the heading from north; the arrow turns by what is left to the Kaaba.
        ((ImageView) rootView.findViewById(R.id.qiblaArrow)).setRotation(bearing - event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
