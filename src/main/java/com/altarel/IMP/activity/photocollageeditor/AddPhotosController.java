/*
 * Fills a multiple-choice list with the library's photos that are not already in the collage,
 * loaded asynchronously, and keeps the checked ones in selected. collageItems and layout come from
 * initFromCollage, which has to run before the list loads and before getLayout, since both read
 * them. A click removes an item that was picked, or adds it while the collage and the picks
 * together stay under MAX_PHOTOS. The getters then report the picks, how many of them are on the
 * device, and a fresh layout for all items.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks library photos to add to a collage, up to the collage's 9 cells. Done dismisses with 1,
 * cancel with 0; the caller reads the picked items, their counts and the layout for the collage's
 * items and the picked ones.
 */
public final class AddPhotosController extends ViewController {

    private static final int MAX_PHOTOS = 9;
    private static final int PHOTO_TYPE = 65536;

    private final List<MediaItem> collageItems = new ArrayList<>();
    /**
     * Indexed like the adapter's rows: both get an entry in the same step, so a row position picks
     * its item here.
     */
    private final List<MediaItem> candidates = new ArrayList<>();
    /**
     * Picks in click order; getSelectedItems hands out this live list.
     */
    private final List<MediaItem> selected = new ArrayList<>();
    private PhotoCollageLayout layout;

    void initFromCollage(PhotoCollage collage) {
        collageItems.addAll(collage.getItems());
        layout = collage.getLayout();
    }

    boolean isCloudSelected() {
        for (MediaItem item : selected) {
            if (!item.isOnLocalDevice()) {
                return true;
            }
        }
        return false;
    }

    int getAddedItemCount() {
        return selected.size();
    }

    /**
     * Counts only picks on the device, so it can be below getAddedItemCount when cloud items are
     * picked.
     */
    int getAddedMediaCount() {
        int count = 0;
        for (MediaItem item : selected) {
            if (item.isOnLocalDevice()) {
                count++;
            }
        }
        return count;
    }

    List<MediaItem> getSelectedItems() {
        return selected;
    }

    /** The layout for the collage's items and the picked ones, keeping its border and rounding. */
    PhotoCollageLayout getLayout() {
        // The collage's items come first, then the picks in the order they were clicked.
        List<MediaItem> all = new ArrayList<>(collageItems);
        all.addAll(selected);
        PhotoCollageLayout result = PhotoCollageTemplates.getInstance().createLayout(all);
        // Border and padding carry over from the current layout; layout is null unless
        // initFromCollage ran first.
        result.setBorder(layout.getBorder());
        result.setPadding(layout.getPadding());
        return result;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice);
        final ListView list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            MediaItem item = candidates.get(position);
            // The list has already toggled the row's check, so a row that was picked is now
            // unchecked and only needs removing from the picks.
            if (selected.remove(item)) {
                return;
            }
            // There is room only while collage items plus picks stay below 9. E.g. 7 in the
            // collage allow 2 picks, and a third click unchecks its row again.
            if (collageItems.size() + selected.size() < MAX_PHOTOS) {
                selected.add(item);
            } else {
                list.setItemChecked(position, false);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setGravity(Gravity.END);
        buttons.addView(button(inflater, android.R.string.cancel, 0));
        buttons.addView(button(inflater, android.R.string.ok, 1));
        root.addView(buttons);

        // Query results are handled on the main looper, where the adapter and candidates are
        // changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        MediaLibrary.getInstance().<MediaItem>queryAsyncAll(MediaPropertyQuery.forItemTypes(PHOTO_TYPE, null, 0, null),
                (library, query, results, error) -> handler.post(() -> {
                    // A failed query with null results leaves the list empty; the error is not
                    // shown.
                    if (results == null) {
                        return;
                    }
                    for (MediaItem item : results) {
                        // Photos already in the collage are left out, matched by MediaItem
                        // equality.
                        if (!collageItems.contains(item)) {
                            candidates.add(item);
                            adapter.add(item.getTitle());
                        }
                    }
                }));
        return root;
    }

    private Button button(LayoutInflater inflater, int text, final int result) {
        Button button = new Button(inflater.getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (result == 0) {
                // Cancel empties the picks, so a caller reading them after result 0 adds nothing.
                selected.clear();
            }
            dismiss(result);
        });
        return button;
    }
}
