// Stand-in for Google Maps' GroundOverlay (no Google Play services here): an image laid over a box.
package com.google.android.gms.maps.model;

public class GroundOverlay {
    private final GroundOverlayOptions mOptions;

    public GroundOverlay(GroundOverlayOptions options) {
        mOptions = options;
    }

    public float getTransparency() {
        return mOptions.transparency;
    }

    public LatLngBounds getBounds() {
        return mOptions.bounds;
    }
}
