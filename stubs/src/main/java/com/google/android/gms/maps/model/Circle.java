// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

public class Circle {

    private LatLng center;

    public Circle(CircleOptions options) {
        center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
