/*
 * Fragment version of the Firebase sign-in gate. Each onResume checks auth.currentUser and calls
 * onAuthenticated directly, or runs repo.authenticate in a coroutine and then calls it. auth and
 * repo are set in onCreate, so they can't be used before super.onCreate.
 */
package com.pi.reperformance

import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.pi.reperformance.core.ChatRepo
import com.pi.reperformance.core.ServiceLocator
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

abstract class FirebaseAuthenticateFragment<A : AbstractBaseAppCompatActivity> : AbstractBaseFragment<A>() {
    protected lateinit var auth: FirebaseAuth
    protected lateinit var repo: ChatRepo
    /**
     * Handed to repo.authenticate and cleared in onDestroy, which keeps the container reusable.
     */
    protected var onDestroyDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        repo = ServiceLocator.get(ChatRepo::class.java)
    }

    override fun onResume() {
        super.onResume()
        if (!isAuthenticated) {
            authenticateUser()
        } else {
            onAuthenticated()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onDestroyDisposable.clear()
    }

    private val currentUser: FirebaseUser?
        get() = auth.currentUser

    protected val isAuthenticated: Boolean
        get() = currentUser != null

    /**
     * Cancellation is swallowed without a callback. Any other exception, including one thrown from
     * onAuthenticated, reaches onAuthenticateFailed.
     */
    private fun authenticateUser() = launch {
        try {
            onAuthenticateStart()
            repo.authenticate(onDestroyDisposable)
            onAuthenticated()
        } catch (e: CancellationException) {
            // No operation
        } catch (e: Exception) {
            onAuthenticateFailed(e)
        }
    }

    open fun onAuthenticateStart() {
        // No operation
    }

    open fun onAuthenticateFailed(exception: Exception) {
        // Nothing is shown when getParentActivity returns null.
        getParentActivity()?.showError(exception)
    }

    abstract fun onAuthenticated()
}
