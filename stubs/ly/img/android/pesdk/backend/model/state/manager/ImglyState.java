// Stands in for the IMG.LY PhotoEditor SDK's ImglyState (ly.img.android.pesdk.backend.model.state.manager), which
// is not served: the base of the editor's runtime states, which live in the StateHandler and are not saved.
package ly.img.android.pesdk.backend.model.state.manager;

public abstract class ImglyState extends StateObservable<Enum<?>> {

    /** Sends the event to the StateHandler's listeners. */
    protected void dispatchEvent(String event) {
        notifyChanged(event);
    }
}
