/*
 * Links a TransformToolPanel to two transform-setting events. An aspect change scrolls the panel
 * to its selected item, and a horizontal flip refreshes the slider value. Both are main-thread
 * entries, and the synchrony and worker maps stay empty. The init call checks the context for the
 * same two events and posts each update to the main thread.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registry to bind the {@link TransformToolPanel} to its Model
 */
public class TransformPanelCalls implements CallRegistry {
  /**
   * Static, so all instances of this registry return the same maps.
   */
  private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
  private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();
  private static EventCall initCall = (editorContext, execData, isStable) ->
      onTransformStateChanged(editorContext, execData, isStable);

  static {
    mainThreadCalls.put(
        "TransformSettings.ASPECT",
        (editorContext, execData, isStable) -> {
          onAspectChanged(editorContext, execData, isStable);
        });
    mainThreadCalls.put(
        "TransformSettings.HORIZONTAL_FLIP",
        (editorContext, execData, isStable) -> {
          onFlipChanged(editorContext, execData, isStable);
        });
  }

  private static void onAspectChanged(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TransformToolPanel) execData).scrollToSelectedItem();
  }

  private static void onFlipChanged(
      EditorContext editorContext,
      Object execData,
      boolean isStable) {
    ((TransformToolPanel) execData).updateSliderValue();
  }

  /**
   * Flip is checked before aspect, so when both events are present the slider task is posted
   * before the scroll task. Each event yields at most one task.
   */
  private static void onTransformStateChanged(
      final EditorContext editorContext,
      final Object execData,
      boolean isStable) {

    // execData must be a TransformToolPanel. Any other type throws ClassCastException here, before
    // any event is checked.
    final TransformToolPanel panel = (TransformToolPanel) execData;

    if (editorContext.hasEvent("TransformSettings.HORIZONTAL_FLIP")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.updateSliderValue();
            }
          });
    }

    if (editorContext.hasEvent("TransformSettings.ASPECT")) {
      ThreadUtils.runOnMainThread(
          new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
              panel.scrollToSelectedItem();
            }
          });
    }
  }

  @Override
  @NonNull
  public EventCall getInitCall() {
    return initCall;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  @Override
  @NonNull
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}
