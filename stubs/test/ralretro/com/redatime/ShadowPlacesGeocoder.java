// Stand-in for the phone's geocoder (stubs/): a Robolectric shadow of android.location.Geocoder,
// enabled for every test through robolectric.properties, since Robolectric's own does not answer
// the blocking getFromLocationName on SDK 35. It looks the typed name up in a small table of
// places: each whose name starts with it, ignoring case.
package ralretro.com.redatime;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    private static final Object[][] PLACES = {
            {"Mecca, Saudi Arabia", 21.4225, 39.8262},
            {"Medina, Saudi Arabia", 24.4672, 39.6024},
            {"Cairo, Egypt", 30.0444, 31.2357},
            {"Casablanca, Morocco", 33.5731, -7.5898},
            {"London, United Kingdom", 51.5072, -0.1276},
            {"New York, United States", 40.7128, -74.0060},
            {"Jakarta, Indonesia", -6.2088, 106.8456},
    };

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        for (Object[] place : PLACES) {
            String name = (String) place[0];
            if (addresses.size() < maxResults
                    && name.toLowerCase(Locale.ROOT).startsWith(locationName.toLowerCase(Locale.ROOT))) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, name);
                address.setLatitude((Double) place[1]);
                address.setLongitude((Double) place[2]);
                addresses.add(address);
            }
        }
        return addresses;
    }
}
