package views;

import app.display.BaseScreen;
import app.plugins.SyncSource;

import com.gallavio.client.source.Label;

/**
 * A screen showing one item, filtered by a label, that can be closed once the label change of
 * that item is applied.
 */
public interface CurrentItemScreen extends BaseScreen {

    Long getCurrentItemId();

    Label getLabelFilter();

    SyncSource getRefreshablePlugin();

    void finish();
}
