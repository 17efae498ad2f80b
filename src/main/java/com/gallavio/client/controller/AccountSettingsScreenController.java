/*
 * Mediates the account settings screen. It reports whether the view has unsaved profile changes,
 * shows error messages through the dialog navigator, and asks for confirmation before discarding
 * changes. The screen exits only when the user confirms the discard. The localizer and navigator
 * are taken from the Controller once, at construction.
 */
package com.gallavio.client.controller;

import app.display.ExitScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;

import com.gallavio.util.bus.BusMessage;

public class AccountSettingsScreenController {
    private ExitScreen view;
    private MessageResolver localizer;
    private ScreenNavigator dialogs;

    public AccountSettingsScreenController(Controller controller, ExitScreen view) {
        this.localizer = controller.getStorage();
        this.dialogs = controller.getConnectionProvider();
        this.view = view;
    }

    private void exit() {
        view.performExit();
    }

    private static void noop() {}

    public boolean hasUnsavedChanges() {
        return view.hasProfileChanges();
    }

    public void showMessage(String message) {
        dialogs.showError(view, message);
    }

    public void confirmDiscard() {
        String message = localizer.getString("account_prompt_discard_changes");
        // The confirm action runs exit, the cancel action runs the no-op so the screen stays open,
        // and 0L is passed through unchanged.
        dialogs.showTimedDialog(
                        view,
                        message,
                        this::exit,
                        AccountSettingsScreenController::noop,
                        0L
        );
    }

    /**
     * Empty bus message type that carries no data.
     */
    public static class ProfileUpdatedMessage extends BusMessage {}
}
