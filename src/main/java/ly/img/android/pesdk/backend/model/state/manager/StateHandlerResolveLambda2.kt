/*
 * Returns the given settings when not null; otherwise it looks up the StateObservable model from
 * the owner's state handler on each invocation.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerOwner

class StateHandlerResolveLambda2(private val settings: StateObservable<*>?, private val stateHandlerOwner: StateHandlerOwner) : Function0<StateObservable<*>> {
  override fun invoke(): StateObservable<*> = settings ?: stateHandlerOwner.stateHandler.getStateModel(StateObservable::class.java)
}
