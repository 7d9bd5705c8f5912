// Stand-in for the device's geocoder (the Geocoder service behind android.location.Geocoder):
// Robolectric's answers each new Geocoder with nothing, so this one answers every lookup with the
// address the host gave the device ({"device": "geocoder"}), or with none.
package jshost;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static Address address;

    public static void answer(Address address) {
        DeviceGeocoder.address = address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return address == null ? Collections.emptyList() : Collections.singletonList(address);
    }

    /** A new device's geocoder answers nothing. */
    public static void reset() {
        address = null;
    }
}
