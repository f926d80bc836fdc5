package observer;

import java.util.concurrent.atomic.AtomicReference;

import ak.im.utils.Log;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer that is also the Disposable of its own subscription: subclasses give onNext, and may
 * override the other callbacks (calling super keeps the subscription bookkeeping and the error log).
 */
public abstract class BaseObserver<T> implements Observer<T>, Disposable {
    private static final Disposable DISPOSED = new Disposable() {
        @Override
        public void dispose() {
            // the marker of a finished subscription has nothing to release
            Log.d("BaseObserver", "already disposed");
        }

        @Override
        public boolean isDisposed() {
            return true;
        }
    };

    private final AtomicReference<Disposable> upstream = new AtomicReference<>();

    @Override
    public void onSubscribe(Disposable d) {
        if (!upstream.compareAndSet(null, d)) {
            d.dispose();
            if (upstream.get() != DISPOSED) {
                Log.w("BaseObserver", "observer subscribed twice: " + getClass().getName());
            }
        }
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        Log.w("BaseObserver", getClass().getName() + " got error: " + e);
    }

    @Override
    public void onComplete() {
        Log.d("BaseObserver", getClass().getName() + " completed");
    }

    @Override
    public void dispose() {
        Disposable current = upstream.getAndSet(DISPOSED);
        if (current != null && current != DISPOSED) {
            current.dispose();
        }
    }

    @Override
    public boolean isDisposed() {
        return upstream.get() == DISPOSED;
    }
}
