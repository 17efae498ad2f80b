package alert;

/**
 * The screen of the configuration menu (MainMenuFactory): it opens the privacy page that the menu
 * entry names.
 */
public interface AlertViewController {

    void showPrivacyScreen(String title, String uri);
}
