package com.pi.reperformance.utils;

import androidx.annotation.Nullable;

import io.reactivex.disposables.Disposable;

public final class DisposableUtils {
    private DisposableUtils() {
    }

    /** Disposes it unless it is null or already disposed. */
    public static void safeDispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
