/*
 * Main-thread task that does not call the panel directly. Instead it posts
 * FrameOptionCalls.layerTouchEndCall through the context, the same way the live tool stack handler
 * does.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EditorContext;
import ly.img.android.pesdk.utils.ThreadUtils;

class FrameOptionToolStackTask extends ThreadUtils.MainThreadTask {
  final EditorContext context;
  final FrameOptionToolPanel panel;

  FrameOptionToolStackTask(EditorContext c, FrameOptionToolPanel p) {
    super();
    context = c;
    panel = p;
  }

  @Override
  public void run() {
    context.post(
      30,
      panel,
      FrameOptionCalls.layerTouchEndCall
    );
  }
}
