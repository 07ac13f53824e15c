// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final List<Marker> map;
    private LatLng position;
    private float rotation;
    private boolean visible;
    private final String title;
    private final String snippet;

    // map: the list of markers on the map, which this one joins
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        map.add(this);
        position = options.position;
        visible = options.visible;
        title = options.title;
        snippet = options.snippet;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    // for runs that look at the map
    public float getRotation() {
        return rotation;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }
}
