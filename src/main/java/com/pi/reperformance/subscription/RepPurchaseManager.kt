package com.pi.reperformance.subscription

import android.app.Activity
import com.android.vending.billing.BillingService
import com.pi.reperformance.network.NetworkManager
import io.reactivex.Single

/**
 * The Pro subscription, as the store's billing service knows it.
 */
object RepPurchaseManager {
    const val SUBSCRIPTION_SKU = "reperformance_pro_monthly"

    /**
     * Emits on the thread that subscribes.
     */
    @JvmStatic
    fun isSubscriptionValid(activity: Activity): Single<Boolean> =
        BillingService.getInstance(activity).isSubscribed(SUBSCRIPTION_SKU)

    @JvmStatic
    fun isConferenceModeEnabled(): Single<Boolean> =
        NetworkManager.API.getConferenceMode().map { it.data.conferenceModeOn }
}
