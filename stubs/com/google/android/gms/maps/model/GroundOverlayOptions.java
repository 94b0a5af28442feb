// Stand-in for Google Maps' GroundOverlayOptions (no Google Play services here): holds what it is
// given.
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {
    BitmapDescriptor image;
    float transparency;
    LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }
}
