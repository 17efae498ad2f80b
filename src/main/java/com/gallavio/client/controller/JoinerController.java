/*
 * Drives a confirmation dialog for a token: submit either disables the controller on a blank token
 * or builds an action and a dismiss action from the subclass and shows the dialog with the current
 * title, message and button text. executeAction runs the action directly without any dialog.
 * Setters for title, cancelable, message type and enabled redraw the view through refreshView;
 * setMessage and setButtonText only store, so their values show on the next refresh or dialog.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

public abstract class JoinerController {

    protected String title;
    protected String message;
    protected String buttonText;
    protected boolean cancelable;
    protected boolean enabled;
    /**
     * GENERIC until setMessageType is called.
     */
    protected MessageType messageType = MessageType.GENERIC;

    public enum MessageType {
        GENERIC, SUCCESS, ERROR
    }

    protected abstract void showDialog(String title, String message, String successbutton, Runnable action, Runnable dismiss);

    protected abstract Runnable createAction(String token);

    protected abstract Runnable createDismissAction();

    protected abstract void updateMessage();

    protected abstract void updateTitle();

    protected abstract void updateButtons();

    public void executeAction(String token) {
        createAction(token).run();
    }

    public void submit(String token) {
        // A blank token shows no dialog; it only disables the controller, which also redraws the
        // view.
        if (StringUtil.isBlank(token)) {
            setEnabled(false);
            return;
        }
        Runnable action = createAction(token);
        Runnable dismiss = createDismissAction();

        showDialog(title, message, buttonText, action, dismiss);
    }

    protected JoinerController() {}

    protected void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        refreshView();
    }

    protected void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    protected void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        refreshView();
    }

    protected void setTitle(String title) {
        this.title = title;
        refreshView();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshView();
    }

    protected abstract void updateProgress();


    /**
     * Redraws title, buttons, message and progress in that order, each through a subclass hook.
     */
    protected void refreshView() {
        updateTitle();
        updateButtons();
        updateMessage();
        updateProgress();
    }
}
