package ralretro.com.redatime;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the places that the phone's geocoder finds for the typed text; locations holds each
 * listed place's "latitude:longitude" at the same index.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {
    /**
     * Item i of the adapter and locations.get(i) always describe the same place. Both are cleared
     * and filled together in publishResults.
     */
    ArrayList<String> locations = new ArrayList<>();
    private final Geocoder geocoder;

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        geocoder = new Geocoder(context);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the blocking look-up is fine here.
                FilterResults results = new FilterResults();
                // A null constraint, or a failed look-up, leaves values null and count 0.
                // publishResults then empties the list.
                if (constraint != null) {
                    try {
                        // Asks for at most 5 places.
                        List<Address> addresses = geocoder.getFromLocationName(constraint.toString(), 5);
                        results.values = addresses;
                        results.count = addresses.size();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Names and locations change together on the main thread, so they stay in step.
                setNotifyOnChange(false);
                clear();
                locations.clear();
                if (results.values != null) {
                    for (Address address : (List<Address>) results.values) {
                        add(address.getAddressLine(0));
                        // The coordinates are joined with a colon, for example "24.4672:39.6024".
                        locations.add(address.getLatitude() + ":" + address.getLongitude());
                    }
                }
                notifyDataSetChanged();
            }
        };
    }
}
