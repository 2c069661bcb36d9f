// Stand-in for the CWAC-Cam2 camera library (not served; a camera is a device): how the recorder shows the time.
package com.commonsware.cwac.cam2;

public enum ChronoType {
    NONE,
    COUNT_UP,
    COUNT_DOWN
}
