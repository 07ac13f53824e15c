// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;

    // map: the list of polylines on the map, which this one joins
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        map.add(this);
        points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public void remove() {
        map.remove(this);
    }
}
