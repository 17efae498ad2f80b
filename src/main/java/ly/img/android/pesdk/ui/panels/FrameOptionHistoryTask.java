/*
 * Main-thread task that hands the panel the current HistoryState, looked up from the stored
 * context when it runs rather than when the task is built.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class FrameOptionHistoryTask extends ThreadUtils.MainThreadTask {
  final FrameOptionToolPanel panel;
  final EditorContext context;

  FrameOptionHistoryTask(FrameOptionToolPanel p, EditorContext c) {
    super();
    panel = p;
    context = c;
  }

  @Override
  public void run() {
    panel.onHistoryChanged(context.getStateModel(HistoryState.class));
  }
}
