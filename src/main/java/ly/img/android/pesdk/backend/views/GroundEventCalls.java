/*
 * Routes editor events to a GlGround view: each handler casts the target to GlGround and calls one
 * or two of its update methods, such as onLayerListChanged, applyBackgroundColor or
 * invalidateView. Handlers sit in a synchronous table and a main-thread table, while the worker
 * table is empty; EditorShowState.TRANSFORMATION appears in both, marking layers changed in one
 * and updating the UI transformation in the other. The init call checks which events the editor
 * already holds and replays the matching work, posting the main-thread parts as Invalidate,
 * Transformation, StageOverlap and PreviewReady tasks through ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.views;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Event calls for the {@link GlGround} view
 */
public class GroundEventCalls implements CallRegistry {
  /**
   * Static and shared by every instance; the getters below return these maps directly, so a
   * caller's edits affect all instances.
   */
  private static final TreeMap<String, EventCall> synchronyCalls;
  private static final TreeMap<String, EventCall> mainThreadCalls;
  private static final TreeMap<String, EventCall> workerThreadCalls;
  private static EventCall initCall;


  static {
    synchronyCalls = new TreeMap<>();
    synchronyCalls.put("EditorShowState.PAUSE", GroundEventCalls::onPause);
    synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", GroundEventCalls::onPreviewDirty);
    // PAUSE and RESUME are the only keys in either table that onInit does not replay.
    synchronyCalls.put("EditorShowState.RESUME", GroundEventCalls::onResume);
    synchronyCalls.put("EditorShowState.TRANSFORMATION", GroundEventCalls::onTransformationDirty);
    synchronyCalls.put("LayerListSettings.BACKGROUND_COLOR", GroundEventCalls::onBackgroundColor);
    synchronyCalls.put("LayerListSettings.LAYER_LIST", GroundEventCalls::onLayerList);
    synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", GroundEventCalls::onLayerPreviewDirty);
    synchronyCalls.put("LoadState.SOURCE_INFO", GroundEventCalls::onSourceInfo);
    synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE",
            GroundEventCalls::onCropRectTranslate);

    mainThreadCalls = new TreeMap<>();
    mainThreadCalls.put("EditorShowState.PREVIEW_IS_READY", GroundEventCalls::onPreviewReady);
    mainThreadCalls.put("EditorShowState.STAGE_OVERLAP", GroundEventCalls::onStageOverlap);
    // Same key as the synchronous TRANSFORMATION entry: that one calls onLayerListChanged, while
    // this one updates the UI transformation from EditorShowState.
    mainThreadCalls.put("EditorShowState.TRANSFORMATION", GroundEventCalls::onTransformation);
    mainThreadCalls.put("EditorShowState.UI_OVERLAY_INVALID", GroundEventCalls::onUiOverlayInvalid);

    workerThreadCalls = new TreeMap<>();

    initCall = GroundEventCalls::onInit;
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onCropRectTranslate(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).onLayerListChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onPreviewReady(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).invalidateView();
  }


  @SuppressWarnings ("UnusedParameters")
  private static void onPause(EditorContext ec, Object target, boolean sync) {
    // With sync true this handler does nothing; only a call with sync false reaches
    // onRenderSettingsChanged.
    if (sync) {
      return;
    }

    ((GlGround) target).onRenderSettingsChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onPreviewDirty(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).onLayerListChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onStageOverlap(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).resetZoomIfNearOne();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onTransformation(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).updateUiTransformation(
            ec.getStateModel(EditorShowState.class));
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onUiOverlayInvalid(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).invalidate();
  }

  /**
   * Brings the target up to date with events the editor already holds. Work from main-thread
   * handlers is wrapped in task objects and posted, while work from synchronous handlers runs here
   * directly, matching the table each key sits in.
   */
  private static void onInit(EditorContext ec, Object target, boolean sync) {
    GlGround ground = (GlGround) target;

    if (ec.hasEvent("EditorShowState.UI_OVERLAY_INVALID")) {
      ThreadUtils.runOnMainThread(new Invalidate(ground));
    }

    if (ec.hasEvent("LayerListSettings.BACKGROUND_COLOR")) {
      ground.applyBackgroundColor(ec.getStateModel(LayerListSettings.class));
    }

    if (ec.hasEvent("LoadState.SOURCE_INFO")) {
      ground.applyVideoFrameRate(ec.getStateModel(LoadState.class));
    }

    if (ec.hasEvent("EditorShowState.TRANSFORMATION")) {
      ThreadUtils.runOnMainThread(new Transformation(ground, ec));
    }

    // applyStageSizeToLayers runs before the onLayerListChanged call below, the same order
    // onLayerList uses.
    if (ec.hasEvent("LayerListSettings.LAYER_LIST")) {
      ground.applyStageSizeToLayers();
    }

    if (ec.hasEvent("EditorShowState.STAGE_OVERLAP")) {
      ThreadUtils.runOnMainThread(new StageOverlap(ground));
    }

    // Five events lead to onLayerListChanged, and the else-if chain calls it at most once. For
    // example, with both TRANSFORMATION and LAYER_LIST present, the first branch fires and the
    // LAYER_LIST branch is skipped, although applyStageSizeToLayers above has already run.
    if (ec.hasEvent("EditorShowState.TRANSFORMATION")) {
      ground.onLayerListChanged();
    } else if (ec.hasEvent("EditorShowState.PREVIEW_DIRTY")) {
      ground.onLayerListChanged();
    } else if (ec.hasEvent("LayerListSettings.LAYER_LIST")) {
      ground.onLayerListChanged();
    } else if (ec.hasEvent("LayerListSettings.PREVIEW_DIRTY")) {
      ground.onLayerListChanged();
    } else if (ec.hasEvent("TransformSettings.CROP_RECT_TRANSLATE")) {
      ground.onLayerListChanged();
    }

    if (ec.hasEvent("EditorShowState.PREVIEW_IS_READY")) {
      ThreadUtils.runOnMainThread(new PreviewReady(ground));
    }

  }

  @SuppressWarnings ("UnusedParameters")
  private static void onResume(EditorContext ec, Object target, boolean sync) {
    // As in onPause, sync set to true skips the work; only a false flag leads to onSurfaceReset.
    if (sync) {
      return;
    }

    ((GlGround) target).onSurfaceReset();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onTransformationDirty(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).onLayerListChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onBackgroundColor(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).applyBackgroundColor(ec.getStateModel(LayerListSettings.class));
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onLayerList(EditorContext ec, Object target, boolean sync) {
    GlGround ground = (GlGround) target;
    ground.applyStageSizeToLayers();
    ground.onLayerListChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onLayerPreviewDirty(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).onLayerListChanged();
  }

  @SuppressWarnings ("UnusedParameters")
  private static void onSourceInfo(EditorContext ec, Object target, boolean sync) {
    ((GlGround) target).applyVideoFrameRate(ec.getStateModel(LoadState.class));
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
