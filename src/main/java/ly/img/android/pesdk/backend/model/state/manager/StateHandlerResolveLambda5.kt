/*
 * Looks up the StateObservable model from the holder's state handler each time it is invoked.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerOwner

class StateHandlerResolveLambda5(private val stateHandlerHolder: StateHandlerOwner) : Function0<StateObservable<*>> {
  override fun invoke(): StateObservable<*> = stateHandlerHolder.stateHandler.getStateModel(StateObservable::class.java)
}
