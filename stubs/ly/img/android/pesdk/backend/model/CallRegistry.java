// Stands in for the IMG.LY PhotoEditor SDK's event accessor interface (ly.img.android.pesdk.backend.model), which
// is not served: for one class, the calls to make on its instances for each state event, by thread.
package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import java.util.Map;

public interface CallRegistry {

    interface EventCall {
        void call(@NonNull EditorContext context, @NonNull Object object, boolean isRevert);
    }

    @NonNull
    EventCall getInitCall();

    @NonNull
    Map<String, EventCall> getSynchronyCalls();

    @NonNull
    Map<String, EventCall> getMainThreadCalls();

    @NonNull
    Map<String, EventCall> getWorkerThreadCalls();
}
