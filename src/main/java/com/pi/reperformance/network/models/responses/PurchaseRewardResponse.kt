/*
 * Response whose data object wraps a single Reward under "reward".
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.Reward

class PurchaseRewardResponse(@JvmField val data: Data) : BaseResponse() {
    class Data(@JvmField val reward: Reward)
}
