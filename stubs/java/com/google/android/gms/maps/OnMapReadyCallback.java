/* Stand-in for Google Maps (Google Play services): a renderer that can't run here. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
