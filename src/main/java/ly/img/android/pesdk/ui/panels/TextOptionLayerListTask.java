/*
 * Main-thread task that calls onLayerListChanged on the stored text panel, covering both layer
 * list events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class TextOptionLayerListTask extends ThreadUtils.MainThreadTask {
  final TextOptionToolPanel panel;

  TextOptionLayerListTask(TextOptionToolPanel p) {
    super();
    panel = p;
  }

  @Override
  public void run() {
    panel.onLayerListChanged();
  }
}
