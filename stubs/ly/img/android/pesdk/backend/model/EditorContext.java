// Stands in for the IMG.LY PhotoEditor SDK's EditorContext (ly.img.android.pesdk.backend.model), which is not
// served: what an event call sees of the editor, its state models and the events raised so far.
package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.state.manager.StateObservable;

public interface EditorContext {

    interface Action {
        void run(@NonNull EditorContext context, @NonNull Object object);
    }

    @NonNull
    <T extends StateObservable<?>> T getStateModel(@NonNull Class<T> stateClass);

    @NonNull
    default <T extends StateObservable<?>> T get(@NonNull Class<T> stateClass) {
        return getStateModel(stateClass);
    }

    boolean hasEvent(@NonNull String event);

    /** Runs the action on the object after the delay, on the main thread. */
    void post(long delayMillis, @NonNull Object object, @NonNull Action action);

    /** The same as post: the panels' calls name it so. */
    default void schedule(long delayMillis, @NonNull Object object, @NonNull Action action) {
        post(delayMillis, object, action);
    }

    default void scheduleCall(long delayMillis, @NonNull Object object, @NonNull Action action) {
        post(delayMillis, object, action);
    }

    default void callDelayed(long delayMillis, @NonNull Object object, @NonNull Action action) {
        post(delayMillis, object, action);
    }
}
