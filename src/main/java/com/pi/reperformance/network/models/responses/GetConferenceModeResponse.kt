/*
 * Response whose data holds one conference_mode_on flag, which
 * RepPurchaseManager.isConferenceModeEnabled maps out of it.
 */
package com.pi.reperformance.network.models.responses

import com.google.gson.annotations.SerializedName

class GetConferenceModeResponse(@JvmField val data: Data) : BaseResponse() {
    class Data(
        @JvmField
        @SerializedName("conference_mode_on")
        val conferenceModeOn: Boolean
    )
}
