/*
 * Stand-in for the SmartLocation library, which no registry serves: only the chain the app calls,
 * SmartLocation.with(context).location().state().locationServicesEnabled(), answered from the
 * system LocationManager's providers.
 */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.LocationManager;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public class LocationControl {
        public LocationState state() {
            return new LocationState();
        }
    }

    public class LocationState {
        /** True when the GPS or the network location provider is on. */
        public boolean locationServicesEnabled() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}
