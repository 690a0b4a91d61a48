// Stand-in for Google Maps' Marker: what GoogleMap.addMarker returns for a marker it shows.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
