/*
 * Starts an animation export when the submit button is tapped. The outcome is routed to
 * ExportRunnable, posted through DisplayUtils.runOnUiIfActive for the owning activity.
 */
package com.altarel.IMP.ui.application;

import android.view.View;

import com.altarel.IMP.animation.AnimationEditorOptions;

import java.io.File;

import app.media4.DisplayUtils;

class ExportClickListener implements View.OnClickListener {
    final AnimationEditorActivity activity;
    final AnimationEditorOptions options;

    ExportClickListener(AnimationEditorActivity activity, AnimationEditorOptions options) {
        this.activity = activity;
        this.options = options;
    }

    private void onExportFinished(AnimationEditorOptions options, File resultFile, Throwable exportError) {
        DisplayUtils.runOnUiIfActive(activity, new ExportRunnable(this, exportError, options, resultFile));
    }

    @Override
    public void onClick(View v) {
        // Marking the view model busy first disables the submit button and shows progress before
        // the export begins.
        activity.mViewModel.setBusy(true);
        activity.mViewModel.exportAnimation((resultFile, exportError) -> onExportFinished(options, resultFile, exportError));
    }
}
