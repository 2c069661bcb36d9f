/*
 * Activity whose button asks the store to buy the subscription SKU and handles the answer on the
 * main thread. The progress bar hides on any outcome through doOnEvent. A failure shows the
 * error's own message, and an answer of false leaves the screen open with its result still
 * cancelled.
 */
package com.pi.reperformance.subscription

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.android.vending.billing.BillingService
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_upgrade.*

/**
 * Offers the Pro subscription. Returns RESULT_OK only after the store confirmed the purchase.
 */
class UpgradeActivity : AbstractBaseAppCompatActivity() {
    override fun getScreenNameForAnalytics(): String? = "Upgrade"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        // Set first so that backing out, a failed purchase, or an answer of false all report
        // cancelled.
        setResult(Activity.RESULT_CANCELED)
        bUpgradeSubscribe.setOnClickListener { subscribe() }
    }

    private fun subscribe() {
        pbUpgrade.visibility = View.VISIBLE
        BillingService.getInstance(this).purchase(this, RepPurchaseManager.SUBSCRIPTION_SKU)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ -> pbUpgrade.visibility = View.GONE }
            .subscribeBy(
                onError = { showError(it.message, it, null) },
                onSuccess = { bought ->
                    if (bought) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            .disposeWith(onStopDisposable)
    }
}
