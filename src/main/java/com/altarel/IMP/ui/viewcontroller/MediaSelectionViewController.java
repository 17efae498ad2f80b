/*
 * Shows a modal list of library media items, where each row switches between an add control and a
 * checked control, and reports which items the user chose. present seeds the initial and working
 * selection sets, starts a background query whose result fills the row container, and opens the
 * modal. Row clicks edit the working set through toggleItem. Done works out whether the selection
 * changed, whether it only drops items, and a title-sorted copy, then releases the sets; close
 * releases them without computing anything. Callers read getSortedSelection and isSelectionSubset
 * after dismissal, and those results do not depend on the released sets.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.media4.MediaPropertyPredicate;
import app.media4.PlaceholderBitmaps;
import app.media4.SortDescriptor;

public class MediaSelectionViewController extends ViewController implements View.OnClickListener {
    private ImageButton closeButton;
    private Button doneButton;
    /**
     * The load task fills this list when it completes; releaseData sets it to null, and
     * onPostExecute checks for that null to detect a dismissed modal.
     */
    private List<MediaItem> items = new ArrayList<>();
    private ViewGroup itemContainer;
    /**
     * initialSelection holds the items passed to present, and selection is the working copy that
     * toggleItem edits; releaseData nulls both, so nothing may read them after close or done.
     */
    private Set<MediaItem> initialSelection = new HashSet<>();
    private Set<MediaItem> selection = new HashSet<>();
    private boolean selectionChanged = false;
    private boolean selectionIsSubset = false;
    /**
     * Stays an empty list unless done is pressed with a selection that differs from the initial
     * one.
     */
    private List<MediaItem> sortedSelection = new ArrayList<>();
    private AsyncTask<Void, Void, List<MediaItem>> loadTask;

    public MediaSelectionViewController() {
        setModalWidth(0.65f, 1);
        setModalHeight(0.5f, 2);
    }

    /**
     * Clears and drops the item list and both selection sets but leaves sortedSelection and
     * selectionIsSubset in place, so the results stay readable after dismissal.
     */
    private void releaseData() {
        if (null != this.items) {
            this.items.clear();
            this.items = null;
        }

        if (null != this.initialSelection) {
            this.initialSelection.clear();
            this.initialSelection = null;
        }

        if (null != this.selection) {
            this.selection.clear();
            this.selection = null;
        }
    }

    private void updateSortedSelection() {
        // Set equality ignores order, so toggling an item off and on again counts as unchanged and
        // leaves sortedSelection and selectionIsSubset at their previous values.
        if (!this.selection.equals(this.initialSelection)) {
            this.selectionChanged = true;

            // The new selection is a subset of the initial one when it only
            // contains items that were already selected.
            Set<MediaItem> intersection = new HashSet<>(this.initialSelection);
            // Example: initial {A, B} with selection {A} gives intersection {A}, which equals the
            // selection, so subset is true; selection {A, C} gives {A}, which does not, so subset
            // is false.
            intersection.retainAll(this.selection);
            this.selectionIsSubset = intersection.equals(this.selection);

            // Sort the selection alphabetically by title.
            this.sortedSelection = new ArrayList<>(this.selection);

            Collections.sort(this.sortedSelection, new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem lhs, MediaItem rhs) {
                    // Lowercasing both titles makes the order case-insensitive, so "apple" sorts
                    // before "Banana".
                    String lhsTitle = lhs.getTitle().toLowerCase();
                    String rhsTitle = rhs.getTitle().toLowerCase();
                    return lhsTitle.compareTo(rhsTitle);
                }
            });
        }
    }

    private void addItemViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (MediaItem item : this.items) {
            // Each row is inflated without a parent, then appended to itemContainer, and carries
            // its MediaItem as a tag that toggleItem reads back.
            View view = inflater.inflate(LayoutIds.mediaselect_row, null);
            view.setTag(item);

            ImageView imageView = (ImageView) view.findViewById(ViewIds.artwork_image);
            imageView.setContentMode(2);

            if (null != item.getArtworkURL()) {
                imageView.setImageURL(item.getArtworkURL());
            }

            imageView.setPlaceholderImage(PlaceholderBitmaps.getOverlayImage());
            imageView.setPlaceholderBackgroundColor(PlaceholderBitmaps.pickColor(System.currentTimeMillis()));

            TextView titleView = (TextView) view.findViewById(ViewIds.title_text);
            titleView.setText(item.getTitle());

            TextView subtitleView = (TextView) view.findViewById(ViewIds.subtitle_text);
            subtitleView.setText(item.getArtist());

            TextView addButton = (TextView) view.findViewById(ViewIds.add_button);
            addButton.setOnClickListener(this);

            TextView checkedButton = (TextView) view.findViewById(ViewIds.checked_button);
            checkedButton.setOnClickListener(this);

            // Rows start checked from initialSelection; present copies that set into selection, so
            // row state and selection agree when the list first appears.
            if (this.initialSelection.contains(item)) {
                setRowChecked(true, addButton, checkedButton);
            } else {
                setRowChecked(false, addButton, checkedButton);
            }

            view.setTag(item);

            this.itemContainer.addView(view);
        }
    }

    private AsyncTask<Void, Void, List<MediaItem>> createLoadTask() {
        return new AsyncTask<Void, Void, List<MediaItem>>() {
            @Override
            protected List<MediaItem> doInBackground(Void ... params) {
                // Runs on a worker thread: builds a query with two property predicates and a title
                // sort, then runs it against the shared library instance.
                MediaPropertyQuery query = new MediaPropertyQuery(0);

                MediaPropertyPredicate typeFilter = new MediaPropertyPredicate(1, MediaItem.mediaType, 8);
                MediaPropertyPredicate localFilter = new MediaPropertyPredicate(247, MediaItem.PROPERTY_FLAGS, 8);
                SortDescriptor sort = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);

                query.addPredicate(typeFilter);
                query.addPredicate(localFilter);
                query.setDefaultSortOrder(sort);

                return MediaLibrary.getInstance().queryItems(query);
            }

            @Override
            protected void onPostExecute(List<MediaItem> items) {
                // The modal may have been dismissed before loading finished.
                if (MediaSelectionViewController.this.items == null) {
                    return;
                }
                // onPostExecute runs on the UI thread, where views can be added; clearing first
                // makes the list hold only this result.
                MediaSelectionViewController.this.items.clear();
                MediaSelectionViewController.this.items.addAll(items);
                MediaSelectionViewController.this.addItemViews();
            }
        };
    }

    public void present(List<MediaItem> items, PresentationCompletionHandler completionsHandler) {
        if (null != items) {
            // The caller's list is copied into a new set, so duplicates collapse and later changes
            // to that list do not reach the selection.
            this.initialSelection = new HashSet<>(items);
            this.selection.addAll(this.initialSelection);
        } else {
            this.initialSelection = new HashSet<>();
        }

        // Loading starts before the modal is shown; rows appear only once onPostExecute runs.
        loadTask = createLoadTask();
        loadTask.execute();

        showModal(completionsHandler);
    }

    public List<MediaItem> getSortedSelection() {
        return this.sortedSelection;
    }

    public boolean isSelectionSubset() {
        return this.selectionIsSubset;
    }

    @Override
    public void onClick(View view) {
        if (this.closeButton == view) {
            releaseData();
            dismiss(RESULT_CANCEL);
        } else if (this.doneButton == view) {
            // Must run before releaseData, which nulls the two sets this compares.
            updateSortedSelection();
            releaseData();
            dismiss(RESULT_OK);
        } else {
            // Any other click comes from a row's add or checked control, both registered in
            // addItemViews.
            toggleItem(view);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(LayoutIds.mediaselect_modal, container, false);

        this.closeButton = (ImageButton) view.findViewById(ViewIds.close_button);
        this.closeButton.setOnClickListener(this);

        TextView titleView = (TextView) view.findViewById(ViewIds.title_text);
        titleView.setText(StringIds.add_titles);

        this.doneButton = (Button) view.findViewById(ViewIds.action_button);
        this.doneButton.setVisibility(View.VISIBLE);
        this.doneButton.setText(StringIds.done);
        this.doneButton.setOnClickListener(this);

        this.itemContainer = (ViewGroup) view.findViewById(ViewIds.item_container);

        return view;
    }

    private void setRowChecked(boolean isChecked, View addButton, View checkedButton) {
        if (isChecked) {
            checkedButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            checkedButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects the clicked control to be a direct child of the row root, whose tag holds the item.
     * The new state is the inverse of the item's membership in selection, so clicking either
     * control flips it.
     */
    private void toggleItem(View view) {
        ViewGroup container = (ViewGroup) view.getParent();
        TextView addButton = (TextView) container.findViewById(ViewIds.add_button);
        TextView checkedButton = (TextView) container.findViewById(ViewIds.checked_button);
        MediaItem item = (MediaItem) container.getTag();
        boolean isChecked = !this.selection.contains(item);

        if (isChecked) {
            this.selection.add(item);
        } else {
            this.selection.remove(item);
        }

        setRowChecked(isChecked, addButton, checkedButton);
    }
}
