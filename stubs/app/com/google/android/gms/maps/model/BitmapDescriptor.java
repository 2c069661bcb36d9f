// Stand-in for Google's Maps SDK (its map needs Google Play services, which no machine here has):
// a marker's icon: the default pin in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
