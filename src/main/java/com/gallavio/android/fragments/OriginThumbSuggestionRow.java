/*
 * Drives one horizontal row of label suggestions for a single origin inside a given container
 * view. The constructor sets the title, the layout manager and a more button that opens the full
 * labels screen. load() rebuilds a LabelsViewController limited to a resource-defined thumbnail
 * count and asks it to reload. The controller answers through setLabels with a cursor, which is
 * swapped into the adapter on the main thread. The row stays hidden when disabled or empty and
 * fades in when items appear; releaseResources detaches the cursor and releases the controller.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.gallery.CardSuggestionAdapter;
import app.gallery.LabelSuggestionAdapter;
import app.gallery.ThumbnailSuggestionAdapter;

import io.reactivex.rxjava3.core.Completable;

import views.LabelsView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.LinkedHashMap;

import sqlite.CursorValueReader;

public class OriginThumbSuggestionRow implements LabelsView {

    private static final String TAG = "OriginThumbSuggestionRow";

    /**
     * Horizontal RecyclerView that holds the suggestion thumbnails or cards.
     */
    private final RecyclerView activeList;
    protected View container;
    protected final String origin;
    protected final BaseSource labelSource;
    /**
     * Stays null until a refresh runs while enabled; each later refresh replaces it.
     */
    protected LabelSuggestionAdapter adapter;
    protected BaseScreen screen;
    /**
     * Recreated on every refresh, with the old instance released first.
     */
    private LabelsViewController controller;
    /**
     * Kept here so that controllers created by later refreshes get the same listener.
     */
    private LabelsViewController.LabelClickListener listener;

    public OriginThumbSuggestionRow(View containerView, String origin, BaseSource plugin, BaseScreen screen) {
        container = containerView;
        activeList = containerView.findViewById(R.id.search_suggestion_active_list);
        labelSource = plugin;
        this.screen = screen;
        this.origin = origin;
        TextView popularPlacesTitle = containerView.findViewById(R.id.search_suggestion_title);
        // getTitle maps known origins to localized titles and falls back to the raw origin string.
        popularPlacesTitle.setText(getTitle(origin));

        activeList.setLayoutManager(
                new LinearLayoutManager(containerView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        Button moreButton = containerView.findViewById(R.id.search_suggestion_more_button);
        moreButton.setText(Controller.getInstance().getStorage().getString("search_suggestion_more"));
        moreButton.setOnClickListener(createClickListener());
    }

    private static String unexpectedOriginMessage(String origin) {
        return "unexpected origin " + origin;
    }

    private static String unexpectedOriginLog(String origin) {
        return "unexpected origin " + origin;
    }

    private void openLabelsScreen(View v) {
        Bundle b = new Bundle();
        // The labels screen receives the plugin id, this row's origin, the multi-select flag and
        // an order-by map of column name to boolean flag.
        b.putInt("EXTRA_REFRESHABLE_PLUGIN_ID", labelSource.getId());
        b.putString("EXTRA_ORIGIN", origin);
        b.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", supportsMultiSelect());
        HashMap<String, Boolean> orderBy = new HashMap<String, Boolean>();
        orderBy.put("name", true);
        orderBy.put("last_updated", false);
        b.putSerializable("EXTRA_ORDER_BY", orderBy);
        Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.LABELS_SCREEN, b);
    }

    private void applyLabels(Cursor2 labels) {
        // With no adapter (the row was never enabled) the cursor is closed here; otherwise the
        // adapter takes it over. The cast assumes the Cursor2 is a CursorValueReader.
        if (adapter != null) {
            adapter.changeCursor(((CursorValueReader) labels).getCursor());
        } else {
            labels.close();
        }
    }

    protected void setRowVisible(boolean visible) {
        if (visible) {
            // The fade only runs on a hidden-to-visible change: alpha drops to 0, the view is
            // shown, then it animates to 1. An already visible row is left alone, so repeated
            // calls cause no flicker.
            if (container.getVisibility() != View.VISIBLE) {
                container.setAlpha(0);
                container.setVisibility(View.VISIBLE);
                container.animate().alpha(1);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private void refresh() {
        // Releasing the previous controller first keeps two controllers from feeding the same row.
        if (controller != null) {
            controller.release();
            controller = null;
        }
        LinkedHashMap<String, Boolean> orderBy = defaultOrderBy();
        // The thumbnail count comes from an integer resource and is passed to withFilter as a
        // string.
        int imageCount = container.getResources().getInteger(R.integer.search_suggestion_thumbnail_number);
        controller =
                new LabelsViewController(this, labelSource, Controller.getInstance(),
                        screen, new String[]{origin}, orderBy, null).withFilter(String.valueOf(imageCount));
        controller.setLabelClickListener(listener);

        // When disabled, no adapter is built and the row is hidden. The controller is still
        // created so load() can call reloadLabels, and applyLabels then closes the returned
        // cursor.
        if (this.isEnabled()) {
            if (adapter != null) {
                // Detaches the old adapter's cursor before the adapter is replaced.
                adapter.changeCursor(null);
            }
            adapter = createAdapter(origin);

            // Sets the initial visibility from the new adapter's item count before any data change
            // is observed.
            updateVisibilityFromAdapter();
            // Only the general onChanged callback is observed, so visibility is re-evaluated on
            // full data-set changes.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateVisibilityFromAdapter();
                }
            });
            activeList.setAdapter(adapter);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(container.getContext(), LinearLayoutManager.HORIZONTAL, false);
            activeList.setLayoutManager(layoutManager);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    protected LabelSuggestionAdapter createAdapter(String origin) {
        try {
            Labels.Origin o = Labels.Origin.from(origin);
            // FACE gets a card adapter and every other valid origin gets a thumbnail adapter. An
            // invalid origin is logged and also falls back to thumbnails.
            if (o == Labels.Origin.FACE) {
                // Adapters receive the current controller, so this must run after refresh has
                // assigned the new one.
                return new CardSuggestionAdapter(screen, controller, labelSource);
            } else {
                return new ThumbnailSuggestionAdapter(screen, controller, labelSource);
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Logger.errorWith(TAG, () -> unexpectedOriginMessage(origin));
            return new ThumbnailSuggestionAdapter(screen, controller, labelSource);
        }
    }

    protected LinkedHashMap<String, Boolean> defaultOrderBy() {
        // LinkedHashMap keeps insertion order, so keys reach the controller in the order they are
        // put; subclasses may override this.
        LinkedHashMap<String, Boolean> orderBy = new LinkedHashMap<String, Boolean>();
        orderBy.put("last_updated", false);
        return orderBy;
    }

    protected String getTitle(String origin) {
        try {
            // GEOLOCALIZED, TAGGED and FACE map to places, scenes and faces titles; any other
            // valid origin shows its raw string.
            switch (Labels.Origin.from(origin)) {
                case GEOLOCALIZED:
                    return Controller.getInstance().getStorage().getString("places_title");
                case TAGGED:
                    return Controller.getInstance().getStorage().getString("scenes_title");
                case FACE:
                    return Controller.getInstance().getStorage().getString("faces_title");
                default:
                    return origin;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            Logger.errorWith(TAG, () -> unexpectedOriginLog(origin));
            return origin;
        }
    }

    // Suggestions are only shown for the plugin with id 2048
    protected boolean isEnabled() {
        return labelSource.getId() == 2048;
    }

    @Override
    public boolean isLabelPicker() {
        return false;
    }

    @Override
    public boolean isMultiSelectOn() {
        return false;
    }

    /**
     * The adapter object is kept, so notifyDataChanged can still be called on it afterwards.
     */
    public void releaseResources() {
        if (adapter != null) {
            adapter.changeCursor(null);
        }

        if (controller != null) {
            controller.setLabelClickListener(null);
            controller.release();
            controller = null;
        }
    }

    protected View.OnClickListener createClickListener() {
        // Subclasses can override this to change what the more button does.
        return (v) -> openLabelsScreen(v);
    }

    protected boolean supportsMultiSelect() {
        return false;
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * refresh must come first because it creates the controller that reloadLabels is called on.
     */
    public void load() {
        refresh();
        controller.reloadLabels();
    }

    @Override
    public void setLabels(Cursor2 labels) {
        // The controller may call this off the UI thread; subscribing on the Android main thread
        // scheduler runs applyLabels there, and errors are only logged.
        Completable.fromAction(() -> applyLabels(labels))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

    @Override
    public void setLoadingViewVisibility(boolean visible) {

    }

    protected void updateVisibility(boolean visible) {
        // Posting to the container defers the change to the UI thread, after the current message
        // completes.
        container.post(() -> setRowVisible(visible));
    }

    protected void updateVisibilityFromAdapter() {
        // For example, 0 items sets the row to GONE, and 3 items fades it in if it was hidden.
        updateVisibility(adapter.getItemCount() > 0);
    }

    public <T extends OriginThumbSuggestionRow> T withListener(LabelsViewController.LabelClickListener listener) {
        this.listener = listener;
        if (controller != null) {
            controller.setLabelClickListener(listener);
        }
        // T is inferred from the assignment target, such as FaceOriginThumbSuggestionRow in
        // SearchSuggestionFragment; the unchecked cast holds only when that target matches the
        // runtime class.
        return (T) this;
    }
}
