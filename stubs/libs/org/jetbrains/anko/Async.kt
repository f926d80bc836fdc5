// Stands in for Anko Commons' async helpers and dip (org.jetbrains.anko:anko-commons, retired, not
// served for Kotlin 2): doAsync runs the task on a background pool, uiThread hands a block to the
// main thread while the receiver is still alive, dip converts dp to pixels.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundPool: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

/** Runs f with the receiver on the main thread; false (and nothing runs) when the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper().thread == Thread.currentThread()) f(ref) else mainHandler.post { f(ref) }
    return true
}

/** Runs task off the main thread; a throwable goes to exceptionHandler (else it is logged). */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundPool.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr) ?: Log.w("doAsync", "task failed", thr)
        }
    }
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
