/*
 * Wraps the system location manager so a caller can ask a named provider for its last known fix,
 * after registering this object for updates with a two-minute, 10-metre threshold; the listener
 * callbacks do nothing with the updates they receive.
 */
package melbelio.cm.tractasyougo.Models;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AppLocationService implements LocationListener {

    /**
     * Two minutes in milliseconds: 1000 × 60 × 2 = 120000.
     */
    private static final long MIN_TIME_FOR_UPDATE = 1000 * 60 * 2;
    /**
     * Metres the device must move before an update is delivered.
     */
    private static final float MIN_DISTANCE_FOR_UPDATE = 10;
    LocationManager locationManager;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // keeps the provider on, and gives its last fix (null while there is none)
    public Location getLocation(String provider) {
        // A disabled provider yields null without registering for updates.
        if (!locationManager.isProviderEnabled(provider))
            return null;
        locationManager.requestLocationUpdates(provider, MIN_TIME_FOR_UPDATE, MIN_DISTANCE_FOR_UPDATE, this);
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
