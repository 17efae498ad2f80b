/*
 * Main-thread task that hands the text panel the current HistoryState, fetched from the stored
 * context when it runs; TextOptionCalls uses it for undo, redo and history creation.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class TextOptionHistoryTask extends ThreadUtils.MainThreadTask {
  final TextOptionToolPanel panel;
  final EditorContext context;

  TextOptionHistoryTask(TextOptionToolPanel p, EditorContext c) {
    super();
    panel = p;
    context = c;
  }

  @Override
  public void run() {
    panel.onHistoryChanged(context.getStateModel(HistoryState.class));
  }
}
