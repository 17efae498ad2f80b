package refreshable;

import sourceview.RefreshableView;

/**
 * A screen that pages through refreshable views and tells which one is shown.
 */
public interface RefreshableContainer {

    RefreshableView getCurrentRefreshableView();
}
