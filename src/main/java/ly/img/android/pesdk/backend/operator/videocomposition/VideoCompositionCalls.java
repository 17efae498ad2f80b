/*
 * Maps editor event names to static handlers that drive a RoxVideoCompositionOperation, using
 * three tables by dispatch kind: synchronous, main thread (left empty) and worker thread. Each
 * handler receives the editor context, the target cast to RoxVideoCompositionOperation and a
 * boolean flag, and forwards to one or two operation methods such as onPause, onReset or
 * resetLoadPending. The export-done event has entries in both the synchronous and worker tables,
 * and the worker entry schedules a later onPlay through the editor context. The init call checks
 * whether the editor already holds the source event and, if so, resets the pending load.
 */
package ly.img.android.pesdk.backend.operator.videocomposition;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

/**
 * This class describes the EventCalls for the video composition operation
 */
public class VideoCompositionCalls implements CallRegistry {
  /**
   * Delayed action used only by handleExportDoneWorker; unlike the EventCall handlers it takes no
   * boolean flag.
   */
  private static final EditorContext.Action operationCall = VideoCompositionCalls::handleVideoCompositionUpdate;

  /**
   * Tables keyed by event name, which TreeMap keeps in sorted order; they are static, filled once
   * in the static block and shared by every instance.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  /**
   * Not final, but assigned only in the static block below.
   */
  private static EventCall initCall;

  static {
    synchronyCalls = new TreeMap<>();
    // EXPORT_DONE also has a worker-table entry, so this key has two handlers, one in each table.
    synchronyCalls.put("EditorSaveState.EXPORT_DONE", VideoCompositionCalls::handleExportDone);
    synchronyCalls.put("EditorSaveState.EXPORT_START", VideoCompositionCalls::handleExportStart);
    synchronyCalls.put("LoadSettings.SOURCE", VideoCompositionCalls::handleLoadSourceSettings);
    synchronyCalls
            .put("VideoState.REQUEST_NEXT_FRAME", VideoCompositionCalls::handleRequestNextFrame);
    synchronyCalls.put("VideoState.SEEK_START", VideoCompositionCalls::handleSeekStart);
    synchronyCalls.put("VideoState.SEEK_STOP", VideoCompositionCalls::handleSeekStop);
    synchronyCalls.put("VideoState.VIDEO_START", VideoCompositionCalls::handleVideoStart);
    synchronyCalls.put("VideoState.VIDEO_STOP", VideoCompositionCalls::handleVideoStop);

    // No main-thread handlers are registered for this operation; the table stays empty but
    // non-null, as the NonNull getter requires.
    mainThreadCalls = new TreeMap<>();

    workerThreadCalls = new TreeMap<>();
    workerThreadCalls
            .put("EditorSaveState.EXPORT_DONE", VideoCompositionCalls::handleExportDoneWorker);
    workerThreadCalls.put("EditorShowState.RESUME", VideoCompositionCalls::handleResume);
    workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED",
            VideoCompositionCalls::handleVideoListChanged);

    initCall = VideoCompositionCalls::handleLoadSettings;
  }

  private static void handleVideoCompositionUpdate(final EditorContext editor, final
  Object target) {
    ((RoxVideoCompositionOperation) target).onPlay();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleExportDone(EditorContext editorContext, Object target,
                                       boolean sync) {
    ((RoxVideoCompositionOperation) target).onPause();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleResume(final EditorContext editorContext, final Object target,
                                   final boolean worker) {
    ((RoxVideoCompositionOperation) target).onSeekFinished();
  }


  @SuppressWarnings ("UnusedParameters")
  private static void handleVideoListChanged(final EditorContext editorContext,
                                             final Object target,
                                             final boolean worker) {
    ((RoxVideoCompositionOperation) target).onStart();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleLoadSettings(EditorContext ec, Object target, boolean sync) {
    // A target that is not a RoxVideoCompositionOperation makes this cast throw
    // ClassCastException, as in every handler here.
    RoxVideoCompositionOperation operation = (RoxVideoCompositionOperation) target;
    // Replays the LoadSettings.SOURCE handler when the editor already holds that event, giving the
    // same result as handleLoadSourceSettings.
    if (ec.hasEvent("LoadSettings.SOURCE")) {
      operation.resetLoadPending();
    }
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleExportStart(EditorContext editorContext, Object target,
                                        boolean sync) {
    RoxVideoCompositionOperation operation = (RoxVideoCompositionOperation) target;
    operation.onPause();
    operation.onReset();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleLoadSourceSettings(EditorContext editorContext, Object target,
                                               boolean sync) {
    ((RoxVideoCompositionOperation) target).resetLoadPending();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void handleRequestNextFrame(EditorContext editorContext, Object target,
                                             boolean sync) {
    ((RoxVideoCompositionOperation) target).onFrameAdvanced();
  }

  private static void handleSeekStart(final EditorContext editorContext, final Object target,
                                      final boolean worker) {
    ((RoxVideoCompositionOperation) target).onPause();
  }

  private static void handleSeekStop(final EditorContext editorContext, final Object target,
                                     final boolean worker) {
    ((RoxVideoCompositionOperation) target).onPause();
  }

  private static void handleVideoStart(final EditorContext editorContext, final Object target,
                                       final boolean worker) {
    ((RoxVideoCompositionOperation) target).onPause();
  }

  private static void handleVideoStop(final EditorContext editorContext, final Object target,
                                      final boolean worker) {
    ((RoxVideoCompositionOperation) target).onPause();
  }

  private static void handleExportDoneWorker(EditorContext editorContext, Object target, boolean
          callSynchronously) {
    // Does not call onPlay directly: it passes the target and operationCall to callDelayed with a
    // delay of 1000, so onPlay runs later through handleVideoCompositionUpdate, while the
    // synchronous EXPORT_DONE handler pauses the same operation.
    editorContext
            .callDelayed(1000, ((RoxVideoCompositionOperation) target), operationCall);
  }

  @NonNull
  @Override
  public EventCall getInitCall() {
    return initCall;
  }

  /**
   * Access to the map that contains calls that are called in the main thread.
   */
  @NonNull
  @Override
  public Map<String, EventCall> getMainThreadCalls() {
    // Returns the static map itself rather than a copy, so any change a caller makes is seen by
    // every instance.
    return mainThreadCalls;
  }

  /**
   * Access to the map that contains calls that are called directly.
   */
  @NonNull
  @Override
  public Map<String, EventCall> getSynchronyCalls() {
    return synchronyCalls;
  }

  /**
   * Access to the map that contains calls that are called in a worker thread.
   */
  @NonNull
  @Override
  public Map<String, EventCall> getWorkerThreadCalls() {
    return workerThreadCalls;
  }
}
