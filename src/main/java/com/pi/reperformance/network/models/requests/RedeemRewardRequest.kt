/*
 * Body for redeeming a reward, identified by reward_id and authenticated by the UserManager token.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager

class RedeemRewardRequest(
    @SerializedName("reward_id")
    val rewardId: String,
    val token: String = UserManager.token
) : BaseRequest()
