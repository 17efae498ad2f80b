/*
 * Screen contract for reading and setting the server URL, username and password, then moving on.
 */
package app.display;

public interface LoginScreen extends BaseScreen {

    String getServerUrl();
    String getUsername();
    String getPassword();

    void setServerUrl(String url);
    void setUsername(String username);
    void setPassword(String password);

    void goToNextScreen();
}
