/*
 * Test formats, each with a string resource for its title; Gson maps them to the lowercase names
 * given in SerializedName.
 */
package com.pi.reperformance.models;

import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.R;

public enum TestFormat {
    @SerializedName("track_running")
    TRACK_RUNNING(R.string.track_running),
    @SerializedName("outdoor")
    OUTDOOR(R.string.outdoor),
    @SerializedName("treadmill")
    TREADMILL(R.string.treadmill),
    @SerializedName("self_timed")
    SELF_TIMED(R.string.self_timed),
    /**
     * The JSON name is "cued_time" without the trailing d, so it differs from the constant name
     * CUED_TIMED.
     */
    @SerializedName("cued_time")
    CUED_TIMED(R.string.cued_time),
    @SerializedName("stamina")
    STAMINA(R.string.stamina),
    @SerializedName("endurance")
    ENDURANCE(R.string.endurance),
    @SerializedName("strength")
    STRENGTH(R.string.strength),
    @SerializedName("power")
    POWER(R.string.power);

    /**
     * Boxed resource id, assigned once per constant.
     */
    public final Integer titleRes;

    TestFormat(Integer titleRes) {
        this.titleRes = titleRes;
    }
}
