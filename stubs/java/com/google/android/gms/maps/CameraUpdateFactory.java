/* Stand-in for Google Maps (Google Play services): a renderer that can't run here. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // Keeps only the target and drops the zoom, unlike the Maps update, which applies the
        // whole position.
        return new CameraUpdate(position.target);
    }

    /** Centres the camera on the bounds; the stand-in draws no tiles, so the size is not used. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2));
    }
}
