/*
 * showModal sizes the progress bar at 100 steps per collage and starts exportNext(0) inside the
 * dialog. Each export runs in its own CollageExporter. Its completion comes back on the UI thread,
 * which records the picture and only then starts the next index, so the collages are exported
 * strictly one after another. A failure, or a completion without a picture, stores error and
 * dismisses. willDismiss then cancels the running exporter for any result other than OK.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ProgressDialogController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.media4.AppConfigHolder;

/**
 * Exports collages to pictures in the library, one after the other, behind a progress dialog. The
 * dialog ends with result 1 when all were exported, 0 when the user cancelled or one failed.
 */
public class PhotoCollageExportController extends ProgressDialogController {
    private static final int EXPORT_SIZE = 1600;

    /**
     * Empty by default, so showModal without a collage dismisses with OK at once and exports
     * nothing.
     */
    private List<PhotoCollage> collages = Collections.emptyList();
    private final List<MediaItem> exportedItems = new ArrayList<>();
    private boolean allowOverwrite = true;
    private boolean includeDate;
    private boolean addToLibrary = true;
    private volatile Throwable error;
    private CollageExporter currentExporter;

    public void setCollage(PhotoCollage collage) {
        collages = Collections.singletonList(collage);
    }

    public void setCollages(List<PhotoCollage> collages) {
        // Copied, so later changes to the caller's list do not affect the export order.
        this.collages = new ArrayList<>(collages);
    }

    /**
     * Whether an export may replace an earlier picture of the same collage; otherwise each export
     * is a new picture with its own title.
     */
    public void setAllowOverwrite(boolean allowOverwrite) {
        this.allowOverwrite = allowOverwrite;
    }

    /**
     * Whether the picture's title carries the date of the export.
     */
    public void setIncludeDate(boolean includeDate) {
        this.includeDate = includeDate;
    }

    protected void setAddToLibrary(boolean addToLibrary) {
        this.addToLibrary = addToLibrary;
    }

    public Throwable getError() {
        return error;
    }

    public MediaItem getFirstExportedItem() {
        return exportedItems.isEmpty() ? null : exportedItems.get(0);
    }

    public List<MediaItem> getExportedItems() {
        return exportedItems;
    }

    @Override
    public void showModal(final PresentationCompletionHandler completionHandler) {
        // At least 100, so a bar with no collages still has a range.
        setProgressMax(100 * Math.max(1, collages.size()));
        presentModalWithAction(new Runnable() {
            @Override
            public void run() {
                exportNext(0);
            }
        }, completionHandler);
    }

    private void exportNext(final int index) {
        if (index >= collages.size()) {
            // Past the last collage: every export succeeded.
            dismiss(RESULT_OK);
            return;
        }
        PhotoCollage collage = collages.get(index);
        currentExporter = new CollageExporter(getActivity(), collage, EXPORT_SIZE);
        currentExporter.setTitle(titleFor(collage));
        currentExporter.start(addToLibrary, new CollageExporter.ProgressListener() {
            @Override
            public void onProgress(CollageExporter sender, float perc) {
                // Finished collages count 100 each, plus this one's share. E.g. the second of
                // three at 0.5 gives 150 of 300.
                updateProgress((int) (100 * index + 100 * perc));
            }
        }, new CollageExporter.CompletionListener() {
            @Override
            public void onCompleted(CollageExporter sender, PhotoCollage collage, final MediaItem media, final Throwable failure) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null media without a failure counts as a failure too, with its own
                        // exception, so getError is not null after a failed export.
                        if (failure != null || media == null) {
                            error = failure != null ? failure : new IllegalStateException("collage export failed");
                            dismiss(RESULT_CANCEL);
                            return;
                        }
                        exportedItems.add(media);
                        exportNext(index + 1);
                    }
                });
            }
        });
    }

    private String titleFor(PhotoCollage collage) {
        String title = collage.getTitle();
        if (title == null || title.isEmpty()) {
            // A missing or empty collage title falls back to the app config's file name.
            title = AppConfigHolder.getAppConfig().getCollageExportFileName();
        }
        // The date takes precedence: with includeDate set, allowOverwrite is not consulted.
        if (includeDate) {
            title = title + " " + DateFormat.getDateTimeInstance().format(new Date());
        } else if (!allowOverwrite) {
            // The current milliseconds make the title differ from earlier exports of the same
            // collage.
            title = title + " " + System.currentTimeMillis();
        }
        return title;
    }

    @Override
    protected void willDismiss(int result) {
        super.willDismiss(result);
        // Cancels only when not finishing normally; currentExporter is the last exporter started
        // and may already be done.
        if (result != RESULT_OK && currentExporter != null) {
            currentExporter.cancel();
        }
    }
}
