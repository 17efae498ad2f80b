package ly.img.android.pesdk.backend.model.state.manager

class StateHandlerResolveLambda5(private val stateHandlerHolder: StateHandlerHolder) : Function0<StateObservable<*>> {
  /**
   * Looks up the model through the holder's current state handler each call.
   */
  override fun invoke(): StateObservable<*> = stateHandlerHolder.stateHandler.getStateModel(StateObservable::class.java)
}
