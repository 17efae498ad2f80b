/*
 * Lets a type produce a snapshot of its state and restore it later.
 */
package ly.img.android.pesdk.backend.model.state.manager;

public interface StateSaveable<T> {

    T createSaveState();

    void revertState(T savedState);

}
