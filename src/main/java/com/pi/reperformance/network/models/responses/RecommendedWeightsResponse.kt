/*
 * Reply with recommended weights for stamina, endurance, strength and power, nested under data.
 */
package com.pi.reperformance.network.models.responses

class RecommendedWeightsResponse(val data: Data): BaseResponse() {
    inner class Data(val stamina: Int, val endurance: Int, val strength: Int, val power: Int)
}
