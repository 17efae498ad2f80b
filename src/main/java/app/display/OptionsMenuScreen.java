/*
 * Screen contract that exposes its current full source view and reloads its options menu.
 */
package app.display;

import app.view.FullSourceView;
import app.view.ViewHost;

public interface OptionsMenuScreen extends ViewHost, BaseScreen {

    FullSourceView getCurrentFullSourceVIew();

    void reloadOptionsMenu();
}
