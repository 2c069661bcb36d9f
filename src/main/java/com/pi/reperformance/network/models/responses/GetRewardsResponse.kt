/*
 * Response whose data holds a mutable list of Reward under "rewards".
 */
package com.pi.reperformance.network.models.responses

import com.pi.reperformance.models.Reward

class GetRewardsResponse(@JvmField val data: Data) : BaseResponse() {
    class Data(@JvmField val rewards: MutableList<Reward>)
}
