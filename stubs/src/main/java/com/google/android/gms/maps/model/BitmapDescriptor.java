// Stand-in for Google Play services' maps: the image a marker would be drawn with.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
