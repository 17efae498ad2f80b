/*
 * Screen contract for reading and setting an email address, then moving to the next screen.
 */
package app.display;

public interface EmailScreen extends BaseScreen {

    String getEmail();

    void setEmail(String email);

    void goToNextScreen();
}
