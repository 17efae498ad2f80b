package com.altarel.IMP.ui.viewcontroller.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.util.IMPUtil;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.media4.AnchoredPopup;

/**
 * Class that hosts a help bubble popup. Uses a {@link AnchoredPopup} instance.
 */
public final class CoachMarkPopover implements AnchoredPopup.OnDismissListener {

    /**
     * Non-null only while a popup from show() is up. onDismiss() clears it, so it also guards
     * against reporting one dismissal twice.
     */
    private AnchoredPopup popover;

    private int messageResId = 0;
    private String message;

    private int subtitleResId = 0;
    private String subtitle;

    private int buttonTextResId = 0;
    private String buttonText;

    /**
     * Passed unchanged to showAtPositions. arrowDirection has no setter here, so it stays 1.
     */
    private int anchorPosition = 1;
    private int arrowDirection = 1;

    protected int getLayoutResId() { return LayoutIds.coachMarkPopover; }

    /**
     * A completion handler that is invoked when the coachmark popover has been shown or dismissed.
     */
    public interface CompletionHandler {
        /**
         * Called when the popover has been shown.
         */
        void coachmarkPopupDidShow();

        /**
         * Called when the popover has been dismissed.
         *
         * @param tappedButtonBar true if the user tapped the button; otherwise false.
         */
        void coachmarkPopupDidDismiss(boolean tappedButtonBar);
    }

    private CompletionHandler completionHandler;

    /**
     * Specifies the position of the popup anchor.
     *
     * @param position the position of the popup anchor.
     */
    public void setAnchorPosition(int position) {
        anchorPosition = position;
    }

    /**
     * Specifies the text of the message label.
     *
     * @param stringResId a string resource id that identifies the string.
     */
    public void setMessageResId(int stringResId) {
        // Clears the literal text so the resource id takes effect, because show() prefers a
        // non-empty string over the id.
        message = null;
        messageResId = stringResId;
    }

    /**
     * Specifies the text of the subtitle label.
     *
     * @param stringResId a string resource id that identifies the string.
     */
    public void setSubtitleResId(int stringResId) {
        subtitle = null;
        subtitleResId = stringResId;
    }

    /**
     * Specifies the text of the dismiss button.
     *
     * @param stringResId a string resource id that identifies the string.
     */
    public void setButtonTextResId(int stringResId) {
        buttonText = null;
        buttonTextResId = stringResId;
    }

    /**
     * Set by the button click and reset by show(), so it only reflects the current show.
     */
    private boolean tappedButton = false;

    /**
     * Shows the coachmark view anchored relative to the specified container.
     *
     * @param container the container view.
     * @param completionHandler the completion handler.
     */
    public void show(View container, final CompletionHandler completionHandler) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(getLayoutResId(), null);

        // The button falls back from string to resource id. If neither is set, it keeps the text
        // from the layout, while message and subtitle are blanked.
        Button button = (Button)contentView.findViewById(ResourceIds.coachMarkButton);

        if (IMPUtil.isNotEmpty(buttonText)) {
            button.setText(buttonText);
        } else if (buttonTextResId != 0) {
            button.setText(buttonTextResId);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss() so the value is in place when onDismiss() passes it to the
                // handler.
                tappedButton = true;
                dismiss();
            }
        });

        TextView textView = (TextView)contentView.findViewById(ResourceIds.coachMarkMessage);
        if (IMPUtil.isNotEmpty(message)) {
            textView.setText(message);
        } else if (messageResId != 0) {
            textView.setText(messageResId);
        } else {
            // Blanked so no text from the layout shows when neither a string nor an id was given.
            textView.setText("");
        }

        textView = (TextView)contentView.findViewById(ResourceIds.coachMarkSubtitle);
        if (IMPUtil.isNotEmpty(subtitle)) {
            textView.setText(subtitle);
        } else if (subtitleResId != 0) {
            textView.setText(subtitleResId);
        } else {
            textView.setText("");
        }

        // Stored before the popup is shown so a dismissal at any point after showAtPositions can
        // be reported.
        this.completionHandler = completionHandler;
        tappedButton = false;

        popover = new AnchoredPopup(context);
        popover.setArrowResource(DrawableIds.coachMarkArrow);
        popover.setDismissListener(this);
        popover.setAnchor(contentView);
        popover.setBackgroundResource(DrawableIds.coachMarkBackground);
        popover.setInterceptTouch(true);
        popover.setBlockBackKey(true);

        popover.showAtPositions(container, anchorPosition, 0, 0, arrowDirection);

        if (this.completionHandler != null) {
            this.completionHandler.coachmarkPopupDidShow();
        }
    }

    /**
     * Every dismissal path ends here. Nulling popover first turns a repeated call into a no-op, so
     * the handler hears about each show at most once.
     */
    @Override
    public void onDismiss() {
        if (popover != null) {
            popover = null;
            notifyDismissed(tappedButton);
        }
    }

    /**
     * Dismisses the coachmark view. If it is not visible, nothing happens.
     */
    public void dismiss() {
        if (popover != null) {
            popover.dismiss();
        }
    }

    /**
     * Indicates if the coachmark view is currently visible.
     *
     * @return true if the coachmark view is visible; otherwise false.
     */
    public boolean isShowing() {
        // Both checks are needed because a popup object can exist without its window showing.
        return ((popover != null) && popover.isShowing());
    }

    /**
     * Notifies the completion handler that the popover has been dismissed.
     *
     * @param tappedButton {@code true} if button was tapped.
     */
    protected final void notifyDismissed(boolean tappedButton) {
        if (completionHandler != null) {
            completionHandler.coachmarkPopupDidDismiss(tappedButton);
        }
    }
}
