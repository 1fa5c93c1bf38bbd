/* Stand-in for Google Maps (Google Play services): a renderer that can't run here. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
