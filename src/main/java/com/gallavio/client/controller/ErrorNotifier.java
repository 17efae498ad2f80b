/*
 * Static shortcuts that resolve a message through the controller singleton's storage and show it
 * through its connection provider.
 */
package com.gallavio.client.controller;

/**
 * Helper class to send messages to the ui
 */
public class ErrorNotifier {

    public static void showError(String msg) {
        Controller.getInstance().getConnectionProvider().showMessage(msg);
    }

    public static void showErrorKey(String key) {
        showError(Controller.getInstance().getStorage().getString(key));
    }

    public static void showErrorCode(String code, int i) {
        // Picks the plural form of the code's string for count i.
        showError(Controller.getInstance().getStorage().getQuantityString(code, i));
    }
}
