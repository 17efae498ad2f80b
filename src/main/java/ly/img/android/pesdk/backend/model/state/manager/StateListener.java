/*
 * Listener callbacks for a named change with a thumbOnly flag, and for added or removed objects.
 */
package ly.img.android.pesdk.backend.model.state.manager;

@SuppressWarnings("unused")
public interface StateListener {
    void onChanged(String name, boolean thumbOnly);

    void onAdded(Object stateObservable);

    void onRemoved(Object stateObservable);
}
