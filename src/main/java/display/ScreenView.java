package display;

import app.display.BaseScreen;

/**
 * A screen that dialogs, pickers, adapters and views are shown over.
 */
public interface ScreenView extends BaseScreen {
}
