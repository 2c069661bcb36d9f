/*
 * Screen whose button posts a PostRegisterRequest built from the four fields' current text. The
 * call runs on the io scheduler and its outcome is observed on the main thread; the progress bar
 * shows before the call and hides on success and on error alike. On success the returned token, id
 * and names go to UserManager.updateUser and the lifestyle tutorial opens in a fresh task, while
 * an error goes to showError. The subscription is added to onStopDisposable through disposeWith.
 */
package com.pi.reperformance.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.lifestyle.LifestyleTutorialActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostRegisterRequest
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_register.*

/**
 * Creates an account from a name, an email and a password, then signs it in as a login does.
 */
class RegisterActivity : AbstractBaseAppCompatActivity() {
    override fun getScreenNameForAnalytics(): String? = "Register"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        ar_btn_create_account.setOnClickListener { register() }
    }

    private fun register() {
        ar_pb_progress.visibility = View.VISIBLE
        // No field is checked before sending; an empty field goes as an empty string.
        NetworkManager.API.register(
            PostRegisterRequest(ar_acet_first_name.text.toString(), ar_acet_last_name.text.toString(),
                ar_acet_email.text.toString(), ar_acet_password.text.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ -> ar_pb_progress.visibility = View.GONE }
            .subscribeBy(onError = ::showError, onSuccess = {
                val data = it.response
                UserManager.updateUser(data.token, null, data.userId, data.firstName, data.lastName, null, null, null)
                // a new task: the login screen that opened this one ends with it
                startActivity(Intent(this, LifestyleTutorialActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            })
            .disposeWith(onStopDisposable)
    }
}
