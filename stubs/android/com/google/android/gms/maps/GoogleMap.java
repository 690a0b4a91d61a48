// Stand-in for Google Maps' GoogleMap. The map itself is drawn by Google Play services, which is not
// rebuilt: this map keeps its camera where it was last moved, and shows each marker as a view on the
// plain surface of its SupportMapFragment, described by the marker's title.
package com.google.android.gms.maps;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private final FrameLayout surface;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    GoogleMap(FrameLayout surface) {
        this.surface = surface;
    }

    /** No traffic layer is drawn on the stand-in map. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** No location dot is drawn on the stand-in map. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(surface.getContext());
        view.setImageResource(options.getIcon().resourceId);
        view.setContentDescription(options.getTitle());
        surface.addView(view);
        return new Marker(options);
    }

    public void clear() {
        surface.removeAllViews();
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
