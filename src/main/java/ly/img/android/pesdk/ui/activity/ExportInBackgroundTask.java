/*
 * Main-thread task that finishes the held editor activity; the init call posts it when a
 * background export has started.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.pesdk.utils.ThreadUtils;

class ExportInBackgroundTask extends ThreadUtils.MainThreadTask {
    final EditorActivity activity;

    ExportInBackgroundTask(EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    public void run() {
        activity.finishEditor();
    }
}
