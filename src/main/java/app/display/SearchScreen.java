/*
 * Search screen contract that sets the result container and reports new queries and state changes.
 * It also toggles the suggestion page and takes a filter callback.
 */
package app.display;

import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.controller.StringCallback;

public interface SearchScreen {
    void setResultWidget(ScreenContainer container);

    void reportNewSearchQuery(ExtraValue extraValue);

    void showSuggestionPage(boolean shouldBeShown);

    void reportNewState(SearchScreenController.SearchScreenState state);

    void setFilterController(StringCallback callback);
}
