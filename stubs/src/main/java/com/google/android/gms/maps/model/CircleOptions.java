// Stand-in for Google Play services' maps: keeps the centre only (nothing is drawn).
package com.google.android.gms.maps.model;

public class CircleOptions {

    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }
}
