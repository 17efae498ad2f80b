package app.dialog;

/**
 * DocsAppChecker implements this by checking that one package is installed and enabled.
 */
public interface AppEnabledCheck {
    /**
     * @return if the app is available
     */
    boolean isAvailable();
}
