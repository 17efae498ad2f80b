/*
 * Modal progress dialog whose title, message and maximum can be set before or after its content
 * view exists. Setters store values in fields, onCreateContentView applies them when inflating,
 * and later setter calls also update the live views. updateProgress moves the bar and posts a
 * shared runnable that writes the clamped percent text. An action given to presentModalWithAction
 * is posted once the dialog is visible, and dismissal, including by the cancel button, drops the
 * percent updater so later progress calls do nothing.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleRes;

/**
 * A view controller that displays a progress dialog box.
 */
public class ProgressDialogController extends ViewController {
    private int titleResId;
    private int messageResId;
    private int maxProgress;
    private TextView percentView;
    private ProgressBar progressBar;
    private TextView messageView;
    private PercentTextUpdater percentUpdater = new PercentTextUpdater();
    private String titleText = "";
    private String messageText;
    private Runnable postVisibleAction;

    /**
     * Sets the dialog box title.
     *
     * @param title The title text.
     */
    public void setTitleText(String title) {
        if (title == null) {
            title = "";
        }

        titleText = title;
    }

    @Override
    public int getModalTheme() {
        return StyleRes.progress_dialog_modal_theme;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.progress_dialog, parent, false);
        TextView titleView = (TextView) v.findViewById(ResourceIds.title);

        // A nonzero resource id takes precedence over the stored text, for both the title and the
        // message.
        if (titleResId != 0) {
            titleView.setText(titleResId);
        } else {
            titleView.setText(titleText);
        }

        messageView = (TextView) v.findViewById(ResourceIds.message);

        if (messageResId != 0) {
            messageView.setText(messageResId);
        } else {
            messageView.setText(messageText);
        }

        percentView = (TextView) v.findViewById(ResourceIds.percent);
        progressBar = (ProgressBar) v.findViewById(ResourceIds.progress_bar);
        progressBar.setMax(maxProgress);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                dismiss(RESULT_CANCEL);
            }
        };

        v.findViewById(ResourceIds.cancel_button).setOnClickListener(listener);

        return v;
    }

    @Override
    protected void onVisible() {
        if (postVisibleAction != null) {
            // Posting through the bar's view defers the action until after the dialog is shown;
            // this happens each time onVisible runs.
            progressBar.post(postVisibleAction);
        }
    }

    @Override
    protected void willDismiss(int result) {
        // With the updater null, updateProgress ignores later calls, but a run that was already
        // posted still executes.
        percentUpdater = null;
    }

    public void setMessageResId(int resId) {
        messageResId = resId;

        if (messageView != null) {
            messageView.setText(resId);
        }
    }

    public void setProgressMax(int max) {
        maxProgress = max;

        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void updateProgress(int progress) {
        // Reading the field once means the null check and the post use the same object, even if
        // willDismiss clears the field meanwhile.
        PercentTextUpdater updater = percentUpdater;
        if (progressBar != null && updater != null) {
            updater.setPercentage(progress);
            percentView.post(updater);
            progressBar.setProgress(progress);
        }
    }

    public void presentModalWithAction(Runnable action, PresentationCompletionHandler handler) {
        postVisibleAction = action;

        super.showModal(handler);
    }

    private class PercentTextUpdater implements Runnable {
        private float percentage;

        public void setPercentage(float percentage) {
            this.percentage = percentage;
        }

        public void run() {
            if (percentView != null) {
                // The stored progress is divided by maxProgress, scaled to percent and clamped to
                // 0 to 100. Progress 50 with a maximum of 200 gives 25%.
                int percentage = (int) Math.max(Math.min(this.percentage / maxProgress * 100.0f, 100.0f), 0.0f);

                percentView.setText(Integer.toString(percentage) + "%");
            }
        }
    }

}
