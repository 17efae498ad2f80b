/*
 * Resolves the StateObservable model from the owner's state handler anew on each invocation, with
 * no caching.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerOwner

class StateHandlerResolveLambda1(private val stateHandlerOwner: StateHandlerOwner) : Function0<StateObservable<*>> {
  override fun invoke(): StateObservable<*> = stateHandlerOwner.stateHandler.getStateModel(StateObservable::class.java)
}
