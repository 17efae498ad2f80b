/*
 * Drives a search screen by taking the result grid from the source selected by id and handing the
 * grid's controller to the screen as its filter controller. It also tracks whether the suggestion
 * page or the results page is shown. search forwards each query to the registered listener and
 * then switches the page state from the query text. initialize must run before searches, since it
 * binds the grid and sets the starting state.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.analytics.EventExtras;
import app.display.ScreenContainer;
import app.display.ScreenNavigator;
import app.display.SearchScreen;
import app.plugins.SyncSource;

public class SearchScreenController {

    private final Labels labels;

    private final SyncSource screenHolder;
    private final ScreenNavigator host;

    private ThumbnailsGridViewController thumbnailsController;
    private SearchScreen screen;

    private StringCallback queryListener;

    private SearchScreenState state;

    public SearchScreenController(SearchScreen screen, int sourceId,
                                  ScreenNavigator host, Labels labels) {
        this.screen = screen;
        this.host = host;
        this.screenHolder = Controller.getInstance()
                .getTaskQueue()
                .getSource(sourceId);

        this.labels = labels;
    }

    public SyncSource getScreenHolder() {
        return screenHolder;
    }

    /**
     * Binding must come first because it sets thumbnailsController, which attachFilterController
     * then passes on; the starting state is stored without applyState, so the screen is not
     * notified of it.
     */
    public void initialize() {
        bindResultWidget();
        attachFilterController();

        // The controller starts from the suggestion page.
        state = SearchScreenState.SUGGESTION_PAGE;
    }

    public void openLabel(Long labelId) {
        Label l = labels.getLabelById(labelId);
        if (l == null) return;

        host.deleteLabel(l);
    }

    private void bindResultWidget() {
        SyncSource container = getScreenHolder();
        if (container == null) return;

        ScreenContainer resultWidget = container.getTemplateData();
        screen.setResultWidget(resultWidget);

        thumbnailsController = ((ThumbnailsGridView) resultWidget)
                .getController();
    }

    private void applyState(SearchScreenState state) {
        screen.reportNewState(state);
        switch (state) {
            case SUGGESTION_PAGE:
                screen.showSuggestionPage(true);
                break;
            case IN_SEARCH_PAGE:
                screen.showSuggestionPage(false);
                break;
        }
    }

    /**
     * Only the exact empty string maps to the suggestion page: "" gives SUGGESTION_PAGE, while
     * "cat" or a null query gives IN_SEARCH_PAGE.
     */
    private void updateStateForQuery(String query) {
        SearchScreenState currentState = SearchScreenState.SUGGESTION_PAGE;

        if (!"".equals(query)) {
            currentState = SearchScreenState.IN_SEARCH_PAGE;
        }

        setState(currentState);
    }

    /**
     * Applies only on a change, so a second query typed on the results page does not report or
     * re-show the page.
     */
    private void setState(SearchScreenState newState) {
        if (state != newState) {
            state = newState;
            applyState(newState);
        }
    }

    private void submitQuery(String query) {
        // Without a listener nothing is forwarded and no search event is reported.
        if (queryListener != null) {
            queryListener.onValue(query);

            screen.reportNewSearchQuery(EventExtras.itemExtraForSource(screenHolder.getLabel()));
        }
    }

    public void search(String query) {
        submitQuery(query);
        updateStateForQuery(query);
    }

    private void attachFilterController() {
        screen.setFilterController(thumbnailsController);
    }

    public void setQueryListener(StringCallback queryListener) {
        this.queryListener = queryListener;
    }

    public enum SearchScreenState {
        SUGGESTION_PAGE, IN_SEARCH_PAGE
    }

}
