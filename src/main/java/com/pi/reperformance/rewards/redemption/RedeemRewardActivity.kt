/*
 * Activity started with a Reward in its intent, which it must have: onCreate throws at once if the
 * extra is missing. It fills in the description and the coupon line, and the button sends a
 * RedeemRewardRequest with the reward's id on the io scheduler. The progress bar hides whichever
 * way the call ends. On success the reward from the response, not the one passed in, becomes the
 * result and the screen closes; an error goes to showError and the screen stays open.
 */
package com.pi.reperformance.rewards.redemption

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.models.Reward
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.RedeemRewardRequest
import com.pi.reperformance.rewards.RewardsFragment
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_redeem_reward.*

/**
 * Shows a bought reward with its coupon code; redeeming it returns OK with the updated reward
 * under RewardsFragment.EXTRA_REDEEMED_REWARD.
 */
class RedeemRewardActivity : AbstractBaseAppCompatActivity() {
    override fun getScreenNameForAnalytics(): String? = "Redeem Reward"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_reward)
        val reward = intent.getParcelableExtra<Reward>(RewardsFragment.EXTRA_REDEEMED_REWARD)!!
        tvRedeemDescription.text = reward.productDescription
        tvRedeemCoupon.text = getString(R.string.redeem_coupon_code, reward.couponCode)
        bRedeem.setOnClickListener { redeem(reward) }
    }

    private fun redeem(reward: Reward) {
        pbRedeem.visibility = View.VISIBLE
        NetworkManager.API.redeemReward(RedeemRewardRequest(reward.rewardId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ -> pbRedeem.visibility = View.GONE }
            .subscribeBy(onError = ::showError, onSuccess = {
                setResult(Activity.RESULT_OK, Intent().putExtra(RewardsFragment.EXTRA_REDEEMED_REWARD, it.data.reward))
                finish()
            })
            .disposeWith(onStopDisposable)
    }
}
