/* Stand-in for Google Maps (Google Play services): a renderer that can't run here.
 * It keeps the map type, camera, markers and lines it is given, and shows them as text views. */
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void addPolyline(PolylineOptions options) {
        lines.add(options);
        show();
    }

    public void clear() {
        markers.clear();
        lines.clear();
        show();
    }

    /** Lists the map's state in the fragment's view: a line for the map, then one per marker. */
    void show() {
        ViewGroup layout = (ViewGroup) fragment.getView();
        if (layout == null)
            return;
        layout.removeAllViews();
        TextView header = new TextView(layout.getContext());
        header.setText((mapType == MAP_TYPE_HYBRID ? "HYBRID" : "NORMAL") + " " + lines.size() + " line(s)"
                + (cameraTarget == null ? "" : " @ " + cameraTarget.latitude + "," + cameraTarget.longitude));
        layout.addView(header);
        for (MarkerOptions marker : markers) {
            TextView view = new TextView(layout.getContext());
            view.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
            layout.addView(view);
        }
    }
}
