package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Callbacks fire only while the observable's holder is a StateHandler.
 */
public interface StateCallback {
    /**
     * Called with the name of the state that was changed
     */
    void onStateChanged(String stateObservable);
}
