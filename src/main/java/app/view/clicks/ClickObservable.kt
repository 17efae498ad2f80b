/*
 * Turns clicks on a view into an observable that emits Unit for each click. A subscription first
 * checks the main thread, then installs a listener that also serves as the observer's disposable.
 * Disposing it removes the listener from the view.
 */
package app.view.clicks

import android.view.View
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.MainThreadDisposable
import com.jakewharton.rxbinding4.internal.checkMainThread

internal class ClickObservable(private val view: View) : Observable<Unit>() {
  override fun subscribeActual(observer: Observer<in Unit>) {
    // Off the main thread, this returns without installing a listener.
    if (!checkMainThread(observer)) {
      return
    }

    val listener = ClickListener(view, observer)
    // onSubscribe runs before the listener is set, so the observer holds the disposable before any
    // click can arrive.
    observer.onSubscribe(listener)
    // This replaces any listener already on the view, and a later subscription replaces this one.
    view.setOnClickListener(listener)
  }

  private class ClickListener(
    private val view: View,
    private val observer: Observer<in Unit>
  ) : MainThreadDisposable(), View.OnClickListener {

    // Called on dispose: detaches the click listener
    override fun onDispose() {
      view.setOnClickListener(null)
    }

    override fun onClick(v: View) {
      // This skips clicks that arrive once disposal has begun.
      if (!isDisposed) {
        observer.onNext(Unit)
      }
    }
  }
}
