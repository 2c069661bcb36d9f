/*
 * Body for purchasing a reward by reward_id, with the pro_user flag and the token sent alongside
 * it.
 */
package com.pi.reperformance.network.models.requests

import com.google.gson.annotations.SerializedName
import com.pi.reperformance.managers.UserManager

class PurchaseRewardRequest(
    @SerializedName("reward_id")
    val rewardId: String,
    @SerializedName("pro_user")
    val proUser: Boolean,
    val token: String = UserManager.token
) : BaseRequest()
