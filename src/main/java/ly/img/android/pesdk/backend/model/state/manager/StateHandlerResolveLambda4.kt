/*
 * Returns the given settings when not null; otherwise it asks the observable for its
 * StateObservable state.
 */
package ly.img.android.pesdk.backend.model.state.manager

class StateHandlerResolveLambda4(private val settings: StateObservable<*>?, private val observable: StateObservable<*>) : Function0<StateObservable<*>> {
  override fun invoke(): StateObservable<*> = settings ?: observable.getState(StateObservable::class.java)
}
