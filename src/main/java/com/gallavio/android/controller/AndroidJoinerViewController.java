/*
 * Renders joiner state onto an Android view tree, looking up child views by resource id each time
 * a hook runs. showDialog rebuilds the button container and sets the title and message type.
 * updateProgress, updateMessage, updateTitle and updateButtons each read one inherited field
 * (cancelable, messageType, title, enabled) and change the visibility or content of the matching
 * views. Subclasses supply the remaining abstract behaviour.
 */
package com.gallavio.android.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.JoinerController;

public abstract class AndroidJoinerViewController extends JoinerController {
    private View view;
    /**
     * @param view The view associated with the controller
     */
    AndroidJoinerViewController(View view) {
        super();
        this.view = view;
    }

    @Override
    protected void showDialog(String title, String secondaryText, String primaryText, final Runnable secondaryAction, final Runnable primaryAction) {
        ViewGroup buttonsContainer = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        // Clearing first stops repeated dialogs from stacking buttons; without it, each call would
        // append two more to the container.
        clearButtons();
        setTitle(title);
        setMessageType(MessageType.GENERIC);
        // Primary is added before secondary, so it comes first in the container's child order.
        Button primaryButton = addButton(buttonsContainer, primaryText );
        primaryButton.setOnClickListener((View v) -> runOnPrimaryClick(primaryAction, v));

        Button secondaryButton = addButton(buttonsContainer, secondaryText );
        secondaryButton.setOnClickListener((View v) -> runOnSecondaryClick(secondaryAction, v));
        setEnabled(true);
    }

    /**
     * The clicked view is ignored; the click only runs the given action.
     */
    private static void runOnPrimaryClick(Runnable primaryAction, View v) {
        primaryAction.run();
    }

    private static void runOnSecondaryClick(Runnable secondaryAction, View v) {
        secondaryAction.run();
    }

    @Override
    protected void updateProgress() {
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.familyjoinerwidget_progress);
        // While cancelable, the spinner replaces the buttons and the icon and text; INVISIBLE
        // keeps their layout space, so the widget does not resize when they return.
        if (cancelable) {
            progressBar.setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateMessage() {
        ImageView iconImageView = (ImageView) view.findViewById(R.id.familyjoinerwidget_icon);
        switch(messageType) {
            case ERROR:
                iconImageView.setImageResource(R.drawable.status_warning);
                iconImageView.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                iconImageView.setImageResource(R.drawable.status_checkmark);
                iconImageView.setVisibility(View.VISIBLE);
                break;
            // GENERIC and any other type remove the icon with GONE, so it takes no space.
            default:
                iconImageView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void updateTitle() {
        TextView titleView = (TextView) view.findViewById(R.id.txt_familyjoiner);
        // The title view may be absent from the layout, in which case the title is not shown.
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
    }

    @Override
    protected void updateButtons() {
        View container = view.findViewById(R.id.familyjoinerwidget);
        if (container == null) {
            return;
        }
        // The enabled state toggles the whole widget rather than individual buttons, and GONE
        // removes it from the layout.
        if (enabled) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    protected Button addButton(ViewGroup buttonsContainer, String title) {
        // Each button is created with the container's context and appended at the end.
        AppCompatButton button = new AppCompatButton(buttonsContainer.getContext());
        button.setText(title);
        buttonsContainer.addView(button);
        return button;
    }

    protected void clearButtons() {
        ViewGroup buttonsContainer = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        buttonsContainer.removeAllViews();
    }
}
