// Stand-in for Google Play services' maps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    // a whole new position, or the current one moved to the target
    CameraPosition apply(CameraPosition current) {
        if (position != null) return position;
        return CameraPosition.builder(current).target(target).build();
    }
}
