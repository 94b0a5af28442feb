// Stand-in for Google Maps' Marker (no Google Play services here): what a marker was given.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.icon;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public String getSnippet() {
        return mOptions.snippet;
    }
}
