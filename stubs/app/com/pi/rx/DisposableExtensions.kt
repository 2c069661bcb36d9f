// Stand-in for the maker's com.pi.rx library (not served).
package com.pi.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Hands this subscription to [composite], which disposes it with the others; a null one leaves it running. */
fun Disposable.disposeWith(composite: CompositeDisposable?): Disposable {
    composite?.add(this)
    return this
}
