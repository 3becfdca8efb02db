/*
 * Robolectric tests of the Qibla page, opened through MainActivity with section 1. With a saved
 * location it shows the whole-degree bearing to the Kaaba and turns the arrow as a registered
 * orientation sensor reports headings. Without one it asks the user to pick a city.
 */
package ralretro.com.redatime;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QiblaFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity openQibla() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("section", 1);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void pointsTheArrowFromTheSavedLocationToTheKaaba() {
        // London (51.5072 N, 0.1276 W): by hand, atan2(sin 39.9538° cos 21.4225°,
        // cos 51.5072° sin 21.4225° - sin 51.5072° cos 21.4225° cos 39.9538°) = 119.0° from north.
        context.getSharedPreferences("com.ralretro.rezatime", 0).edit()
                .putInt("hasLocation", 1)
                .putLong("latitude1", Double.doubleToLongBits(51.5072))
                .putLong("longitude1", Double.doubleToLongBits(-0.1276))
                .commit();
        // The sensor must be registered before the page resumes, because onResume looks up the
        // default orientation sensor when it adds its listener.
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(compass);

        MainActivity activity = openQibla();
        assertEquals("Qibla: 119° from north", ((TextView) activity.findViewById(R.id.qiblaDirection)).getText().toString());

        // values[0] is the compass heading, here 30° from north.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass).setValues(new float[]{30f, 0f, 0f}).setTimestamp(1).build());
        // The arrow turns by bearing minus heading: 119 − 30 = 89 degrees.
        assertEquals(89f, activity.findViewById(R.id.qiblaArrow).getRotation(), 0.01f);
    }

    @Test
    public void withNoSavedLocationAsksForTheCity() {
        // No "hasLocation" is saved, so the page shows the pick-city text and adds no sensor
        // listener.
        MainActivity activity = openQibla();
        assertEquals(context.getString(R.string.pickCity),
                ((TextView) activity.findViewById(R.id.qiblaDirection)).getText().toString());
    }
}
