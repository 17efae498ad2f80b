/*
 * Main-thread task that calls onLayerListChanged on the stored panel; FrameOptionCalls uses it for
 * both layer list events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class FrameOptionLayerListTask extends ThreadUtils.MainThreadTask {
  final FrameOptionToolPanel panel;

  FrameOptionLayerListTask(FrameOptionToolPanel p) {
    super();
    panel = p;
  }

  @Override
  public void run() {
    panel.onLayerListChanged();
  }
}
