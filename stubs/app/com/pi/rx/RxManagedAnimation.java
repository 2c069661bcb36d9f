// Stand-in for the maker's com.pi.rx library (not served): a view's visibility change, faded in or
// out, as a Completable that completes when the view has its new visibility.
package com.pi.rx;

import android.view.View;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RxManagedAnimation {
    private static final long DURATION_MSEC = 200;

    private final View view;
    private int visibility;

    public RxManagedAnimation(View view) {
        this.view = view;
        this.visibility = view.getVisibility();
    }

    public RxManagedAnimation setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    public Completable build() {
        return Completable.create(emitter -> {
            if (view.getVisibility() == visibility) {
                emitter.onComplete();
                return;
            }
            boolean show = visibility == View.VISIBLE;
            if (show) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(show ? 1f : 0f).setDuration(DURATION_MSEC).withEndAction(() -> {
                view.setVisibility(visibility);
                view.setAlpha(1f);
                emitter.onComplete();
            });
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public static final class Coordinator {
        private Coordinator() {
        }

        public static Completable animate(Completable animation) {
            return animation;
        }

        public static Completable animateTogether(Completable... animations) {
            return Completable.mergeArray(animations);
        }
    }
}
