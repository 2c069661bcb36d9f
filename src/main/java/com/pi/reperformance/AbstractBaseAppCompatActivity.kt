/*
 * Base activity that swaps fragments into a container with slide, fade or no animations and
 * remembers the shown fragment's tag across recreation. It also reports a screen view on each
 * start, clears a shared disposable container on each stop, colors the status bar and shows error
 * and message dialogs. onStopDisposable is created in onCreate, so subclasses may use it only
 * after super.onCreate. activeFragmentTag is written by the showFragment variants, saved in
 * onSaveInstanceState and restored in onRestoreInstanceState.
 */
package com.pi.reperformance

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.pi.general.DialogController
import com.pi.general.SimpleDialogFragment
import com.pi.reperformance.analytics.REPerformanceAnalyticsManager
import com.pi.reperformance.network.NetworkManager
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CancellationException
import timber.log.Timber

abstract class AbstractBaseAppCompatActivity : ScopedActivity() {
    /**
     * Returns the first child of the content frame, which is the root of the layout given to
     * setContentView; the cast fails if that child is missing or is not a ViewGroup.
     */
    protected val rootView: ViewGroup
        get() {
            val contentView = findViewById<View>(android.R.id.content) as ViewGroup
            return contentView.getChildAt(0) as ViewGroup
        }

    /**
     * Holds the fragment class name, because showFragment uses that name as the fragment tag.
     */
    protected var activeFragmentTag: String? = null
    /**
     * Cleared rather than disposed in onStop, so the same container still accepts subscriptions
     * after the activity restarts.
     */
    protected lateinit var onStopDisposable: CompositeDisposable

    /**
     * Returning null skips the screen-view report.
     */
    protected abstract fun getScreenNameForAnalytics(): String?

    private fun setStatusBarColor(view: View, color: Int) {
        // On Lollipop and above the layout extends under the status bar and the given view is
        // shown; below Lollipop the view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform status bar dimension by name; the height stays 0 if the resource
        // is not found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    protected fun setStatusBarTransparent() {
        setStatusBarColor(ContextCompat.getColor(this, R.color.transparent))
    }

    /**
     * color is a color resource id, resolved here through ContextCompat. The status bar height
     * becomes the top margin of the given params; they are only changed, not attached to any view.
     */
    protected fun setNotificationBarColor(
        view: View,
        marginLayoutParams: ViewGroup.MarginLayoutParams,
        color: Int = R.color.colorPrimaryDark
    ) {
        marginLayoutParams.setMargins(0, getStatusBarHeight(), 0, 0)
        setStatusBarColor(view, ContextCompat.getColor(view.context, color))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onStopDisposable = CompositeDisposable()
    }

    override fun onStart() {
        super.onStart()
        reportScreenViewToAnalytics()
    }

    override fun onStop() {
        super.onStop()
        // clear disposes the subscriptions added since the last start.
        onStopDisposable.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the tag is in the bundle that the framework saves.
        outState.putString(STATE_ACTIVE_FRAGMENT, activeFragmentTag)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        val restoredFragmentTag = savedInstanceState?.getString(STATE_ACTIVE_FRAGMENT, null)
        // A missing key leaves any tag already set in place instead of resetting it to null.
        if (restoredFragmentTag != null) {
            activeFragmentTag = restoredFragmentTag
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up button acts like Back, and the super result is still returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun showFragmentSlide(fragment: AbstractBaseFragment<*>, contentLayout: Int, shouldAddToBackstack: Boolean) {
        activeFragmentTag = showFragment(
            fragment,
            contentLayout,
            shouldAddToBackstack,
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        ).fragmentTag
    }


    fun showFragmentFade(fragment: AbstractBaseFragment<*>, contentLayout: Int, shouldAddToBackstack: Boolean) {
        activeFragmentTag = showFragment(
            fragment,
            contentLayout,
            shouldAddToBackstack,
            android.R.anim.fade_in,
            android.R.anim.fade_out,
            android.R.anim.fade_in,
            android.R.anim.fade_out
        ).fragmentTag
    }

    fun showFragmentNoAnimation(fragment: AbstractBaseFragment<*>, contentLayout: Int, shouldAddToBackstack: Boolean) {
        activeFragmentTag = showFragment(
            fragment,
            contentLayout,
            shouldAddToBackstack,
            null,
            null,
            null,
            null
        ).fragmentTag
    }

    /**
     * Custom animations apply only when all four ids are non-null. Adding to the back stack also
     * turns on the Up button, which nothing here turns off. Otherwise the whole back stack is
     * popped synchronously first, so the new fragment becomes the root. The tag is the class name,
     * so two fragments of the same class share a tag.
     */
    private fun showFragment(
        fragment: AbstractBaseFragment<*>, contentLayout: Int, shouldAddToBackstack: Boolean,
        animIn: Int?, animOut: Int?, popAnimIn: Int?, popAnimOut: Int?
    ): AbstractBaseFragment<*> {
        val ft = supportFragmentManager.beginTransaction()

        if (animIn != null && animOut != null && popAnimIn != null && popAnimOut != null) {
            ft.setCustomAnimations(animIn, animOut, popAnimIn, popAnimOut)
        }

        if (shouldAddToBackstack) {
            ft.addToBackStack(fragment.javaClass.name)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // commit is asynchronous; committing after the state is saved throws
        // IllegalStateException.
        ft.replace(contentLayout, fragment, fragment.javaClass.name)
            .commit()

        return fragment
    }

    private fun reportScreenViewToAnalytics() {
        val screenName = getScreenNameForAnalytics()
        if (screenName != null) {
            REPerformanceAnalyticsManager.instance.reportScreenView(screenName)
        }
    }

    //region Dialogs
    fun showError(error: Throwable) {
        showError(error, null)
    }

    fun showError(error: Throwable, onPositiveClick: DialogInterface.OnClickListener?) {
        // The generic server error string is passed as the fallback message.
        val errorMessage = NetworkManager.getErrorMessage(
            this,
            error,
            getString(R.string.error_server_generic)
        )

        showError(errorMessage, error, onPositiveClick)
    }

    fun showError(
        errorMessage: String?,
        error: Throwable,
        onPositiveClick: DialogInterface.OnClickListener?
    ) {
        // Every error is logged, cancellations included.
        Timber.e(error)

        // A cancellation is logged but never shown as a dialog.
        if (error is CancellationException) {
            return
        }

        val dialogFragment = SimpleDialogFragment()
        dialogFragment.getDialogBuilder(this)
            .setPositiveButton(android.R.string.ok, onPositiveClick)
            .setMessage(if (TextUtils.isEmpty(errorMessage)) getString(R.string.error_server_generic) else errorMessage)
        DialogController.getInstance().show(dialogFragment, supportFragmentManager, "GENERIC_ERROR_DIALOG")
    }

    fun showMessage(message: String) {
        val dialogFragment = SimpleDialogFragment()
        dialogFragment.getDialogBuilder(this)
            .setPositiveButton(android.R.string.ok, null)
            .setMessage(message)
        // This reuses the same dialog tag as showError.
        DialogController.getInstance().show(dialogFragment, supportFragmentManager, "GENERIC_ERROR_DIALOG")
    }
    //endregion

    companion object {
        private const val STATE_ACTIVE_FRAGMENT = "STATE_ACTIVE_FRAGMENT"
    }
}
