/*
 * Main-thread task telling the held editor activity that its source info is ready; it is posted
 * when the context already holds the load-ready event.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.pesdk.utils.ThreadUtils;

class SourceInfoReadyTask extends ThreadUtils.MainThreadTask {
    final EditorActivity activity;

    SourceInfoReadyTask(EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    public void run() {
        activity.onSourceInfoReady();
    }
}
