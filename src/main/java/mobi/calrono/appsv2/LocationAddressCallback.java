/*
 * Callback that receives a location together with the addresses resolved for it.
 */
package mobi.calrono.appsv2;

import android.location.Address;
import android.location.Location;

import java.util.List;

public interface LocationAddressCallback {
    void onAddressesResolved(Location location, List<Address> addresses);
}
