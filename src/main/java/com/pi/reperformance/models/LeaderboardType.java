/*
 * Leaderboard kinds, each tied to a string resource for its title; Gson maps them to the lowercase
 * names given in SerializedName.
 */
package com.pi.reperformance.models;

import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.R;

public enum LeaderboardType {
    @SerializedName("friends")
    FRIENDS(R.string.friends),
    @SerializedName("everyone")
    EVERYONE(R.string.everyone),
    @SerializedName("nearby")
    NEARBY(R.string.nearby),
    @SerializedName("gym")
    GYM(R.string.gym);

    public int titleRes;

    LeaderboardType(int titleRes) {
        this.titleRes = titleRes;
    }
}
