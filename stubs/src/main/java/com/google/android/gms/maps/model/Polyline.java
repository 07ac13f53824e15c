// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;

    // map: the list of polylines on the map this one is added to
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = options.points;
    }

    // a copy the caller may change and hand back to setPoints
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
