/*
 * Main-thread task that asks the held editor activity to show its loading error dialog if
 * necessary; it is posted for a broken or unsupported source.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.pesdk.utils.ThreadUtils;

class LoadingErrorDialogTask extends ThreadUtils.MainThreadTask {
    final EditorActivity activity;

    LoadingErrorDialogTask(EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    public void run() {
        activity.showLoadingErrorDialogIfNecessary();
    }
}
