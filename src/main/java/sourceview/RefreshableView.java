package sourceview;

import widget.BackPressHandler;

/**
 * The grid of a source shown as a page of a filtered view; it handles back first.
 */
public interface RefreshableView extends BackPressHandler {
}
