/*
 * Base activity that needs a signed-in Firebase user before subclasses proceed. Each onResume
 * checks the current user and calls onAuthenticated directly, or runs repo.authenticate in a
 * coroutine first. onAuthenticated therefore runs on every resume, so subclasses must tolerate
 * repeated calls.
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

abstract class FirebaseAuthenticateActivity : AbstractBaseAppCompatActivity() {
    protected lateinit var auth: FirebaseAuth
    protected lateinit var repo: ChatRepo
    /**
     * Passed to repo.authenticate and cleared in onDestroy.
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
     * Coroutine cancellation ends quietly. Any other exception goes to onAuthenticateFailed,
     * including one thrown by onAuthenticated itself.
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

    /**
     * By default the error is shown as a dialog through the base activity.
     */
    open fun onAuthenticateFailed(exception: Exception) {
        showError(exception)
    }

    abstract fun onAuthenticated()
}
