package kd

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** A screen's bag of subscriptions: disposing it disposes everything it holds. */
class DisposableHolder : Disposable by CompositeDisposable()
