// Stand-in for Google's Maps SDK (its map needs Google Play services, which no machine here has):
// where a camera change takes the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition target;

    CameraUpdate(CameraPosition target) {
        this.target = target;
    }

    CameraPosition apply() {
        return target;
    }
}
