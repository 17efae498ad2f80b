/*
 * Screen contract that refreshes terms of use, continues to the next screen, or finishes.
 */
package app.display;

public interface TermsOfUseScreen extends BaseScreen {
    void updateTermsOfUse();
    void goToNextScreen();
    void finish();
}
