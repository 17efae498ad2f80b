/*
 * Main-thread task that makes the held editor activity show its next tool; the init call posts it
 * for image-rect or leave-tool events.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.pesdk.utils.ThreadUtils;

class LeaveToolTask extends ThreadUtils.MainThreadTask {
    final EditorActivity activity;

    LeaveToolTask(EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    public void run() {
        activity.showNextTool();
    }
}
