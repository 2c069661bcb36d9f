package com.pi.reperformance;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Base fragment of the app's screens, hosted by an {@link AbstractBaseAppCompatActivity} of type A.
 * Like the activity, it clears onStopDisposable on every stop; its coroutines run on the main
 * thread and are cancelled when it is destroyed.
 */
public abstract class AbstractBaseFragment<A extends AbstractBaseAppCompatActivity> extends Fragment implements CoroutineScope {

    public CompositeDisposable onStopDisposable = new CompositeDisposable();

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

    protected abstract String getFragmentTitle(Context context);

    @Nullable
    protected abstract String getScreenNameForAnalytics();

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
