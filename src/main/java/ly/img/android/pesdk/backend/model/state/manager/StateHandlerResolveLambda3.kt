/*
 * Asks the given observable for its StateObservable state each time it is invoked.
 */
package ly.img.android.pesdk.backend.model.state.manager

class StateHandlerResolveLambda3(private val observable: StateObservable<*>) : Function0<StateObservable<*>> {
  override fun invoke(): StateObservable<*> = observable.getState(StateObservable::class.java)
}
