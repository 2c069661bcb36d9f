// Stand-in for the CWAC-Cam2 camera library (not served; a camera is a device): the recorder's options.
package com.commonsware.cwac.cam2;

import android.app.Activity;

public abstract class AbstractCameraActivity extends Activity {
    public enum Quality {
        LOW,
        HIGH
    }
}
