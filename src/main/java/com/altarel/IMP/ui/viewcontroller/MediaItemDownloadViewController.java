/*
 * Shows a modal that displays the artwork, title and artist of the first of a list of media items,
 * hands the whole list to ShareController on a background thread for transfer to a device, and
 * combines per-item progress into one bar. Callers supply the items through setItems or
 * setSingleItem, and optionally a device and message resource, before showModal, which throws when
 * the list is empty. One ItemTransferObserver per item reacts to transfer state changes. It
 * dismisses with 1 once every item completes, and with 0 on states 5 or 6. On dismissal the
 * controller detaches the observers, interrupts the thread, fails the items' remaining transfers
 * and clears the list. containsItem, recordCompletedItem and the clear in willDismiss synchronize
 * on the controller.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.media4.PlaceholderBitmaps;
import app.media4.ShareController;
import app.media4.TransferManager;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleRes;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ViewController for showing progress for persisting items
 */
public class MediaItemDownloadViewController extends ViewController
        implements View.OnClickListener, MediaTransferObserver.Display {

    /**
     * Set just before start in onCreateContentView; nulled by the runnable when transferSelection
     * returns, or by willDismiss after interrupting it.
     */
    private Thread downloadThread;
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * A set, so repeated completion notifications for one item count once toward completedCount.
     */
    private Set<MediaItem> completedItems = new HashSet<>();
    /**
     * Zero keeps the layout's own message label text.
     */
    private int messageResId;
    private ImageView artworkView;
    private ImageView fallbackImageView;
    private MediaTransferProgressView progressView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageButton closeButton;
    /**
     * One observer per item, in the order of items at view creation; null after doCleanUp.
     */
    private ItemTransferObserver[] observers;
	private Device device;
    private int completedCount;
    /**
     * Reciprocal of the item count, used to map per-item progress onto the combined bar.
     */
    private float progressScale;

    /**
     * Modal width is a fraction of the screen, wider in portrait than in landscape.
     */
    public MediaItemDownloadViewController() {
        setModalWidth(0.85f, Configuration.ORIENTATION_PORTRAIT);
        setModalWidth(0.55f, Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Dismisses with result 1 once the number of distinct completed items equals the item count,
     * posting to the UI thread because notifications need not arrive there.
     */
    private synchronized void recordCompletedItem(MediaItem mi) {
        completedItems.add(mi);
        completedCount = completedItems.size();
        if (completedCount == items.size()) {
            dismissOnUiThread(1);
        }
    }

    /**
     * Nulls progressView, so the progress, color and display-option methods below turn into no-ops
     * after dismissal begins.
     */
    private void doCleanUp() {
        if (observers != null) {
            int len = observers.length;
            for (int i = 0; i < len; i++) {
                observers[i].setMediaEntity(null);
                observers[i].setDisplay(null);
            }
            observers = null;
        }

        progressView.setMediaEntity(null);
        progressView = null;
    }

    /**
     * Null title or artist leaves the layout's default text in place.
     */
    private void populateItemViews(MediaItem item, Context context) {
        String title = item.getTitle();
        if (title != null) {
            titleView.setText(title);
        }
        String artistString = item.getArtist();
        if (artistString != null) {
            subtitleView.setText(artistString);
        }

        URL artworkURL = item.getArtworkURL();
        Bitmap placeHolderArtworkBmp = PlaceholderBitmaps.getPlaceholderArtwork();

        // With an artwork URL the main image view loads it over the placeholder; otherwise the
        // fallback view shows only the placeholder.
        if (artworkURL != null) {
            final Resources resources = context.getResources();
            artworkView.setContentMode(2);
            artworkView.setImageURL(artworkURL);
            artworkView.setPlaceholderImage(placeHolderArtworkBmp);
            artworkView.setBackgroundColor(ResourcesCompat.getColor(resources, ColorIds.artworkBackground, context.getTheme()));
            artworkView.setVisibility(View.VISIBLE);
        } else {
            fallbackImageView.setContentMode(2);
            fallbackImageView.setPlaceholderImage(placeHolderArtworkBmp);
            fallbackImageView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), ColorIds.artworkBackground, context.getTheme()));
            fallbackImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matching is by global persistent ID, so items without one never match; after willDismiss
     * clears the list every lookup returns false and late notifications are ignored.
     */
    private synchronized boolean containsItem(MediaEntity mediaEntity) {
        if (items.isEmpty() || null == mediaEntity)
            return false;
        for (MediaItem mi : items) {
            String globalPersistentID = mi.getGlobalPersistentID();
            if (null != globalPersistentID
                    && globalPersistentID.equals(mediaEntity.getGlobalPersistentID()))
                return true;
        }
        return false;
    }

    private MediaTransferProgressView getProgressView() {
        return progressView;
    }

    /**
     * Every transfer is passed through unfiltered.
     */
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers) {
        return transfers;
    }

    @Override
    public int getModalTheme() {
        return StyleRes.modalTheme;
    }

    /**
     * Returns 0 once the progress view has been released.
     */
    @Override
    public int getTransferDisplayOptions() {
        MediaTransferProgressView view = getProgressView();
        if (view != null)
            return view.getTransferDisplayOptions();
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss(RESULT_CANCEL);
        }
    }

    /**
     * Requires a non-empty item list, which showModal enforces, because the views are filled from
     * items.get(0).
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedState) {
        View result = inflater.inflate(LayoutIds.mediaItemDownload, container, false);

        if (messageResId != 0) {
            TextView titleLabel = result.findViewById(ResourceIds.messageLabel);
            titleLabel.setText(messageResId);
        }

        artworkView = result.findViewById(ResourceIds.artworkImage);
        fallbackImageView = result.findViewById(ResourceIds.fallbackImage);
        titleView = result.findViewById(ResourceIds.titleLabel);
        subtitleView = result.findViewById(ResourceIds.subtitleLabel);
        progressView = result.findViewById(ResourceIds.transferProgress);

        closeButton = result.findViewById(ResourceIds.closeButton);
        closeButton.setOnClickListener(this);

        // populate from the first item
        populateItemViews(items.get(0), result.getContext());

        // set up progress observers
        int len = items.size();
        observers = new ItemTransferObserver[len];
        // For 4 items the scale is 0.25, so each completed item adds a quarter of the bar.
        progressScale = 1.0f / (float)len;
        int i = 0;
        for (MediaItem mi : items) {
            ItemTransferObserver observer = new ItemTransferObserver();
            observer.setMediaEntity(mi);
            observer.setDisplay(this);
            observers[i++] = observer;
        }

        // start download thread
        downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
			    final Selection sel = new Selection(items);
				ShareController.getInstance().transferSelection(sel, device, null);
				downloadThread = null;
			}
		});
		downloadThread.start();

        return result;
    }

    @Override
    public void setTransferInfoText(String text) {
    }

    @Override
    public void setTransferPercentText(String text) {
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        MediaTransferProgressView view = getProgressView();
        if (view != null)
            view.setTransferProgressBarColor(color);
    }

    @Override
    public void setTransferStatusText(String text) {
    }

    /**
     * Rejecting an empty list here keeps onCreateContentView from failing on items.get(0) and from
     * dividing by zero.
     */
    @Override
    public void showModal(PresentationCompletionHandler completionHandler) {
        if (items.isEmpty()) {
            throw new RuntimeException("MediaItemDownloadViewController: no items to download!");
        }
        super.showModal(completionHandler);
    }

    /**
     * Cleanup runs first so the observers stop updating this controller before the transfers are
     * failed below.
     */
    @Override
    public void willDismiss(int result) {
        doCleanUp();

        // Copied to a local because the download runnable may null the field concurrently.
        Thread thread = downloadThread;
        if (thread != null) {
            thread.interrupt();
            downloadThread = null;
        }

        // end the transfers still belonging to the items
        if (!items.isEmpty()) {
            for (MediaItem mi : items) {
                List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(mi);
                for (final Transfer transfer : transfers) {
                    // Each transfer the TransferManager still reports for an item is ended with
                    // code 1.
                    transfer.failWithCode(1);
                }
            }
            // Clearing under the lock makes containsItem on notification threads see an empty list
            // from now on.
            synchronized (this) {
                items.clear();
            }
        }
    }

    @Override
    public void setProgressBarVisibility(boolean visible, boolean animated) {
        //no-op
    }

	public void setSingleItem(MediaItem mediaItem) {
        final ArrayList<MediaItem> newItems = new ArrayList<MediaItem>();
        newItems.add(mediaItem);
        setItems(newItems);
	}

    /**
     * Returns a copy, so callers cannot change the completed set.
     */
    public ArrayList<MediaItem> getCompletedItems() {
        return new ArrayList<>(completedItems);
    }

    public void setItems(ArrayList<MediaItem> items) {
        // Copies the list, so later changes to the caller's list do not affect this controller.
        this.items = new ArrayList<>(items);
    }

    /**
     * Adds the finished items to the current item's progress and scales by the item count: with 3
     * items, 1 completed and 0.5 incoming, the bar shows (0.5 + 1) / 3 = 0.5.
     */
    @Override
    public void setOverallProgress(float overallProgress, boolean animate) {
        MediaTransferProgressView view = getProgressView();
        if (view != null) {
            overallProgress += (float)completedCount;
            overallProgress *= progressScale;
            view.setOverallProgress(overallProgress, animate);
        }
    }

    public void setMessageResId(int resId) {
        messageResId = resId;
    }

    /**
     * Posts dismissal to the UI thread so it can be called from notification handlers.
     */
    private void dismissOnUiThread(final int result) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss(result);
            }
        });
    }

    public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Reacts only to notifications for items still in the list, then always forwards to the base
	 * observer.
	 */
	private class ItemTransferObserver extends MediaTransferObserver {
        @Override
        public void handleNotification(final String notification, Object sender, Object data){
            if(notification.equals("transfer.state.change")) {
                Transfer transfer = (Transfer)data;
                MediaItem mediaItem = transfer.getMediaItem();

                if (containsItem(mediaItem)) {
                    final int state = transfer.getState();
                    // State 4 records the transfer's library item as completed; states 5 and 6 end
                    // the whole modal with result 0; every other state is ignored here.
                    switch (state) {
                        case 4:
                            recordCompletedItem(transfer.getLibraryItem());
                            break;
                        case 5:
                        case 6:
                            dismissOnUiThread(0);
                            break;
                        default:
                            break;
                    }
                }
            }
            super.handleNotification(notification, sender, data);
        }
    }
}
