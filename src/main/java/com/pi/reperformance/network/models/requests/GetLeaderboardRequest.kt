/*
 * Holds the leaderboard query sent to the server; Gson writes filterByAge as filter_age and
 * testFormat as test_format.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat

/**
 * The token default is read from UserManager each time a request is constructed, not when it is
 * sent.
 */
class GetLeaderboardRequest(
    var group:              LeaderboardType,
    @SerializedName("filter_age")
    var filterByAge:        Boolean,
    var exercise:           Exercise?,
    @SerializedName("test_format")
    var testFormat:         TestFormat?,
    var token:              String = UserManager.token
) : BaseRequest()
