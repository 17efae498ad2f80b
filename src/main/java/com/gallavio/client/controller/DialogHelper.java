/*
 * Shows plain messages as single-button dialogs with an empty title and a localized OK label,
 * using the storage the controller supplies for strings.
 */
package com.gallavio.client.controller;

import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.plugins.SourceManager;

public class DialogHelper {

    protected MessageResolver strings;

    protected ScreenNavigator screen;

    private Controller controller;

    private SourceManager player;

    public DialogHelper(ScreenNavigator screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        strings = controller.getStorage();
        player = controller.getTaskQueue();
    }

    private static void noOp() {}

    public void showMessage(BaseScreen dialogScreen, String s) {
        // The button callback is a no-op, so pressing it triggers no further action from this
        // class.
        PlatformLocator.getDialogs().showOneButtonDialog(dialogScreen, "", s, strings.getString("dialog_ok"), () -> noOp());
    }

}
