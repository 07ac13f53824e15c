// Stand-in for Google Play services' maps.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float bearing;

    public CameraPosition(LatLng target, float bearing) {
        this.target = target;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition position) {
        return new Builder().target(position.target).bearing(position.bearing);
    }

    public static class Builder {

        private LatLng target;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /**
         * Zoom and tilt are dropped, and build() keeps only the target and bearing.
         */
        public Builder zoom(float zoom) {
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, bearing);
        }
    }
}
