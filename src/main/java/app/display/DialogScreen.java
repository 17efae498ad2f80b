/*
 * Screen contract, also a LoginListener, that shows and hides a progress dialog. It offers retry
 * dialogs with or without a non-null username and opens an OAuth2 web view for a URL.
 */
package app.display;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.LoginListener;

/**
 * Screen that can show progress and retry dialogs
 */
public interface DialogScreen extends BaseScreen, LoginListener {

    void showProgressDialog();
    void hideProgressDialog();
    void tryAgainDialog(String message);
    void tryAgainDialogWithUrl(String message, @NonNull String username);
    void startOAuth2WebView(String url);
}
