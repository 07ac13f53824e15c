// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

public class Circle {

    public void setCenter(LatLng center) {
    }
}
