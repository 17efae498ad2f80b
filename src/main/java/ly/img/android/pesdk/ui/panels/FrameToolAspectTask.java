/*
 * Main-thread task that passes the current TransformSettings to the frame panel's onAspectChanged,
 * reading the state from the stored context when it runs; FrameToolCalls schedules it for the
 * aspect event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

class FrameToolAspectTask extends ThreadUtils.MainThreadTask {
  final FrameToolPanel panel;
  final EditorContext context;

  FrameToolAspectTask(FrameToolPanel p, EditorContext c) {
    super();
    panel = p;
    context = c;
  }

  @Override
  public void run() {
    panel.onAspectChanged(context.getStateModel(TransformSettings.class));
  }
}
