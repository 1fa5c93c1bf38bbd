/* Stand-in for Google Maps (Google Play services): a renderer that can't run here. */
package com.google.android.gms.maps;

/**
 * Only stores the flags, unlike the Maps settings, which change the map's gestures and buttons.
 */
public class UiSettings {
    private boolean zoomGesturesEnabled, myLocationButtonEnabled;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
