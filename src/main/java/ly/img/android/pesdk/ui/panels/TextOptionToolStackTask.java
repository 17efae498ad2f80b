/*
 * Main-thread task that posts TextOptionCalls.toolStackCall through the context instead of calling
 * the panel, mirroring the live tool stack handler.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class TextOptionToolStackTask extends ThreadUtils.MainThreadTask {
  final EditorContext context;
  final TextOptionToolPanel panel;

  TextOptionToolStackTask(EditorContext c, TextOptionToolPanel p) {
    super();
    context = c;
    panel = p;
  }

  @Override
  public void run() {
    context.post(
      30,
      panel,
      TextOptionCalls.toolStackCall
    );
  }
}
