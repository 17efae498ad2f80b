/*
 * Delivers a finished export back to the caller. On success it optionally registers the file with
 * the media scanner and reports RESULT_OK with the file's path; otherwise it reports
 * RESULT_CANCELED. It finishes the activity in both cases.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.media.MediaScannerConnection;

import com.altarel.IMP.animation.AnimationEditorOptions;

import java.io.File;

class ExportRunnable implements Runnable {

    final ExportClickListener listener;

    final Throwable exportError;

    final AnimationEditorOptions options;

    final File resultFile;

    ExportRunnable(ExportClickListener listener, Throwable exportError, AnimationEditorOptions options, File resultFile) {
        this.listener = listener;
        this.exportError = exportError;
        this.options = options;
        this.resultFile = resultFile;
    }

    @Override
    public void run() {
        if (exportError == null)
        {
          if (options.getShouldAddToMediaStore()) {
              // No MIME types or completion callback are passed, and the scan runs asynchronously.
              MediaScannerConnection.scanFile(this.listener.activity, new String[] { resultFile.toString() }, null, null);
          }
          listener.activity.setAnimationResult(Activity.RESULT_OK, resultFile.toString());
        } else {
            // On failure the path may be null when no file was produced.
            listener.activity.setAnimationResult(Activity.RESULT_CANCELED, resultFile != null ? resultFile.toString() : null);
        }
        listener.activity.finish();
    }
}
