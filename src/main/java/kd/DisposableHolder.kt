package kd

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** A screen's bag of subscriptions: disposing it disposes everything it holds. */
class DisposableHolder(private val held: CompositeDisposable = CompositeDisposable()) : Disposable by held {
    /** Holds d until the holder is disposed (d is disposed at once if it already is). */
    fun add(d: Disposable): Boolean = held.add(d)
}
