/*
 * Asks a RoxLoadOperation to update its source when the image rectangle of the editor show state
 * changes. This is the only registry here that puts its entry in the worker-thread map, and its
 * synchrony and main-thread maps stay empty. The init callback calls an empty handler, so at init
 * nothing happens whatever the context reports. All instances share these static maps.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class RoxLoadCalls implements CallRegistry {
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<String, EventCall>();

    mainThreadCalls = new TreeMap<String, EventCall>();

    workerThreadCalls = new TreeMap<String, EventCall>();
    workerThreadCalls.put("EditorShowState.IMAGE_RECT", (context, target, init) -> {
      // The cast requires a RoxLoadOperation; any other target throws ClassCastException.
      RoxLoadOperation targetObj1 = (RoxLoadOperation) target;
      onImageRectChanged(context, targetObj1, init);
    });

    initCall = (context, target, init) -> {
      RoxLoadOperation targetObj1 = (RoxLoadOperation) target;
      onAnyChanged(context, targetObj1, init);
    };
  }

  private static void onImageRectChanged(EditorContext context, RoxLoadOperation target, boolean init)
  {
      // Skipped during the initial call
      if(!init) {
          // Runs only when init is false, so updateSource is reached only through a delivery of
          // the IMAGE_RECT event that is not the initial one.
          target.updateSource();
      }
  }

  /**
   * The body is empty, so the init callback never touches the target.
   */
  private static void onAnyChanged(EditorContext context, RoxLoadOperation target, boolean init)
  {

  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

}
