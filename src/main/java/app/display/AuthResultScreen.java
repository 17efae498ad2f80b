/*
 * Screen contract that takes an authentication result, with a confirm-or-cancel callback type.
 */
package app.display;

public interface AuthResultScreen extends BaseScreen {

    void setAuthResultAndClose(boolean authResult);

    interface ConfirmationListener {
        void onConfirm();
        void onCancel();
    }
}
