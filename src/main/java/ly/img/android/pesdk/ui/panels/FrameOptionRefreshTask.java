/*
 * Main-thread task that calls refresh on the stored panel, scheduled when FrameOptionCalls replays
 * the frame config event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class FrameOptionRefreshTask extends ThreadUtils.MainThreadTask {
  final FrameOptionToolPanel panel;

  FrameOptionRefreshTask(FrameOptionToolPanel p) {
    super();
    panel = p;
  }

  @Override
  public void run() {
    panel.refresh();
  }
}
