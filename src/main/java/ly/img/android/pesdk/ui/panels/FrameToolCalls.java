/*
 * Registers a single main-thread handler that forwards the TransformSettings aspect event to a
 * FrameToolPanel; the synchrony and worker maps are empty. If the context already reports that
 * event, the init call schedules FrameToolAspectTask so the panel catches up.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class FrameToolCalls implements CallRegistry {

  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;

  static {
    synchronyCalls = new TreeMap<>();

    mainThreadCalls = new TreeMap<>();
    mainThreadCalls.put(
      "TransformSettings.ASPECT",
        (context, ref, change) -> ((FrameToolPanel) ref).onAspectChanged(context.getStateModel(TransformSettings.class))
    );

    workerThreadCalls = new TreeMap<>();

    // Runs the same update as the live handler, but wrapped in a task handed to
    // ThreadUtils.runOnMainThread instead of calling the panel directly.
    initCall = (context, ref, change) -> {
      FrameToolPanel frameToolPanel = (FrameToolPanel) ref;
      if (context.hasEvent("TransformSettings.ASPECT")) {
        ThreadUtils.runOnMainThread(new FrameToolAspectTask(frameToolPanel,context));
      }
    };
  }

  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }
}
