package com.pi.reperformance;

import android.content.Context;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.pi.reperformance.analytics.REPerformanceAnalyticsManager;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import timber.log.Timber;

/**
 * Base fragment of the app's screens, hosted by an {@link AbstractBaseAppCompatActivity} of type A.
 * Like the activity, it reports a screen view on every start and clears onStopDisposable on every
 * stop; while started, it hands the validity of its entries to onValidationChange; its coroutines run on the main thread and are cancelled when it is destroyed. With
 * shouldOverrideActionBar, the host's action bar shows this fragment's title while it is resumed.
 */
public abstract class AbstractBaseFragment<A extends AbstractBaseAppCompatActivity> extends Fragment implements CoroutineScope {

    public CompositeDisposable onStopDisposable = new CompositeDisposable();

    protected boolean shouldOverrideActionBar = false;

    private final Job job = JobKt.Job(null);

    @NonNull
    @Override
    public CoroutineContext getCoroutineContext() {
        return Dispatchers.getMain().plus(job);
    }

    @SuppressWarnings("unchecked")
    public A getParentActivity() {
        return (A) getActivity();
    }

    /**
     * The tag and back stack name the activity gives this fragment.
     */
    public String getFragmentTag() {
        return getClass().getName();
    }

    protected String getFragmentTitle(Context context) {
        return null;
    }

    @Nullable
    protected String getScreenNameForAnalytics() {
        return null;
    }

    public void setNotificationBarColor(View view, ViewGroup.MarginLayoutParams layoutParams) {
        setNotificationBarColor(view, layoutParams, R.color.colorPrimaryDark);
    }

    /**
     * color is a color resource id.
     */
    public void setNotificationBarColor(View view, ViewGroup.MarginLayoutParams layoutParams, @ColorRes int color) {
        getParentActivity().setNotificationBarColor(view, layoutParams, color);
    }

    /**
     * Whether the screen's entries are valid, on each change; null when it has none to check.
     */
    @Nullable
    protected Observable<Boolean> setupValidationObservable() {
        return null;
    }

    /** Receives each value of setupValidationObservable while started. */
    protected void onValidationChange(boolean isValid) {
    }

    @Override
    public void onStart() {
        super.onStart();
        String screenName = getScreenNameForAnalytics();
        if (screenName != null) {
            REPerformanceAnalyticsManager.instance.reportScreenView(screenName);
        }
        Observable<Boolean> validation = setupValidationObservable();
        if (validation != null) {
            onStopDisposable.add(validation.subscribe(this::onValidationChange, Timber::e));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getParentActivity().getSupportActionBar();
        if (shouldOverrideActionBar && actionBar != null) {
            actionBar.setTitle(getFragmentTitle(requireContext()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopDisposable.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoroutineScopeKt.cancel(this, null);
    }
}
