/*
 * Drives a table of media results from asynchronous content queries: a subclass supplies a
 * descriptor for each key, and this class runs it, tracks which descriptor is current, and shows
 * either a delayed loading indicator or an empty-state overlay in place of the table. A user query
 * goes through queryWithQueryDescriptor, which parks it in mScheduledQuery and starts it only when
 * no other query is running. Every query end arrives through mediaContentQueryDidEnd and
 * onQueryDidEnd, which adopt the result, start any waiting query, manage progress and device
 * refresh, and reload the table. Refresh queries are marked animated, limited to one every two
 * seconds, and reuse the descriptor of the last shown result. Library and device notifications are
 * moved to the UI thread and either refresh at once or set a flag that onVisible consumes later.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.media4.CompletionCallback;
import app.media4.DeviceManager;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.Point2;
import app.media4.RtLog2;
import app.media4.NetworkMonitor;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class MediaContentViewController extends ViewController implements TableView.TableDataSource, MediaContentQuery.MediaContentQueryListener, NotificationHandler {
    public static final String NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY = "didFinishInitialContentQuery";
    /**
     * Keys of the option map that getConfigurationOptionsForMediaContentOverlayWithType returns
     * and updateContentOverlayView reads; the image value must be an Integer, the text values
     * Strings, the actions Runnables and the focus value a View, because each is cast without a
     * check.
     */
    public static final String CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID = "ImageId";
    public static final String CONTENT_OVERLAY_OPTION_TITLE = "Title";
    public static final String CONTENT_OVERLAY_OPTION_MESSAGE = "Message";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_TEXT = "ActionText";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE = "ActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT = "AuxiliaryActionText";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE = "AuxiliaryActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE = "DefaultFocusable";
    /**
     * Overlay kinds; NONE means the table is shown, and any of the others can still end up hidden
     * when the option map for it is empty.
     */
    public static final int CONTENT_OVERLAY_TYPE_NONE = -1;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT = 0;
    public static final int CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION = 1;
    public static final int CONTENT_OVERLAY_TYPE_SIGNED_OUT = 2;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES = 3;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER = 4;
    /**
     * Milliseconds a scheduled query must run before the loading indicator appears, so queries
     * that finish sooner never flash it.
     */
    private static final long QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY = 500;
    /**
     * Longest time, in milliseconds, the indicator stays up while waiting for devices to finish
     * refreshing after an empty result.
     */
    private static final long QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT = 10000;
    /**
     * Minimum gap in milliseconds between two refresh queries; a request made sooner is deferred
     * by the remainder.
     */
    private static final long MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY = 2000;
    private static final long LOADING_VIEW_FADE_IN_DURATION = 500;
    private static final long LOADING_VIEW_FADE_OUT_DURATION = 330;
    /**
     * With 3 columns this gives a collapsed section of 3 * 3 = 9 items.
     */
    private static final int COLLAPSED_SECTION_MAX_ROWS = 3;
    /**
     * Descriptor and scroll position of each key that was current before, so switching back
     * restores both; entries are written only when leaving a key.
     */
    private HashMap<Object, SavedQueryState> mSavedQueryDescriptorStates = new HashMap<>();
    /**
     * The non-animated query now executing; mScheduledQuery holds the next one, waiting until this
     * one reports its end.
     */
    private MediaContentQuery mCurrentQuery;
    private MediaContentQuery mScheduledQuery;
    /**
     * Counts every query end, refresh queries included; the value 1 triggers the one-time
     * initial-content notification.
     */
    private int mQueryCompletedCount;
    /**
     * Reset to 0 when a new key becomes current; the first end after that marks the descriptor as
     * current.
     */
    private int mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;
    /**
     * Guards queryDescriptorDidBecomeCurrent so the delayed-show timer and the first query end
     * cannot both report the same descriptor change.
     */
    private boolean mDidCallQueryDescriptorDidBecomeCurrent;
    /**
     * The result and the descriptor that produced it; mCurrentQueryDescriptor, by contrast, is the
     * one most recently made current and may not have returned a result yet.
     */
    private MediaContentQueryResult mCurrentQueryResult;
    private MediaContentQueryDescriptor mCurrentQueryResultDescriptor;
    private boolean mIsQueryProgressVisible;
    private Object mCurrentQueryDescriptorKey;
    private MediaContentQueryDescriptor mCurrentQueryDescriptor;
    /**
     * Timer for a refresh deferred by the rate limit; non-null exactly while such a refresh is
     * pending.
     */
    private Handler mScheduledRefreshQueryTimer;
    private MediaContentQuery mCurrentRefreshQuery;
    /**
     * Set when a refresh is requested while another refresh runs; onQueryDidEnd then starts a new
     * one.
     */
    private boolean mIsRefreshQueryScheduled;
    /**
     * Starts at 0, so the first refresh is never delayed by the rate limit.
     */
    private long mMostRecentRefreshQueryTime;
    private boolean mIsSelectionMode;
    private boolean mIsBatchSelectionMode;
    private Selection mSelection;
    /**
     * Makes the initial-content notification fire at most once per controller instance; it is
     * never reset.
     */
    private boolean mDidPostInitialContentQueryFinishedNotification;

    // views
    private TableView mTableView;
    private FadingProgressBar mMediaLoadingView;
    private ViewGroup mContentOverlayView;
    private ImageView mContentOverlayImageView;
    private TextView mContentOverlayTitleView;
    private TextView mContentOverlayMessageView;
    private Button mContentOverlayButton;
    private Handler mQueryProgressDelayedHideTimer;
    private Handler mQueryProgressDelayedShowTimer;
    private Button mContentOverlayAuxButton;

    // content overlay
    private Runnable mContentOverlayButtonRunnable;
    private Runnable mContentOverlayAuxButtonRunnable;
    /**
     * Ids of devices still refreshing after an empty result; while non-empty the loading indicator
     * stays up, and it is dropped before each new scheduled query.
     */
    private HashSet<String> mDevicesWhichAreaRefreshing;

    /**
     * Set when a change arrives while the controller is hidden; onVisible runs the deferred
     * refresh and clears it.
     */
    private boolean mShouldRefreshQueryResultsWhenBecomingVisible;

    // section layout state
    private int mNumberOfDisplayedColumns;
    /**
     * Number of items a collapsed section shows: columns times COLLAPSED_SECTION_MAX_ROWS.
     */
    private int mCollapsedSectionSize;
    /**
     * Created on first expansion; only expanded section keys are stored, so a missing key means
     * collapsed.
     */
    private HashMap<String, Boolean> mIsSectionExpanded;

    /**
     * The selection is created here and later only replaced by another new Selection, so
     * getSelection never returns null.
     */
    public MediaContentViewController() {
        // init with default collection
        mSelection = new Selection();
    }

    /**
     * Returns whether a query was running; the field stays set until mediaContentQueryDidEnd
     * clears it, which is what makes queryWithQueryDescriptor wait instead of starting the next
     * query at once.
     */
    private boolean cancelCurrentQuery() {
        if (mCurrentQuery != null) {
            mCurrentQuery.cancel();
            return true;
        }
        return false;
    }

    /**
     * Drops a pending rate-limited refresh and the re-run flag as well as cancelling a running
     * refresh, so no refresh of an old descriptor can start after a new query.
     */
    private void cancelCurrentRefreshQuery() {
        if (mScheduledRefreshQueryTimer != null) {
            mScheduledRefreshQueryTimer.removeCallbacksAndMessages(null);
            mScheduledRefreshQueryTimer = null;
        }
        mIsRefreshQueryScheduled = false;
        if (mCurrentRefreshQuery != null) {
            mCurrentRefreshQuery.cancel();
        }
    }

    private void cancelQueryProgressDelayedHideTimer() {
        if (mQueryProgressDelayedHideTimer != null) {
            mQueryProgressDelayedHideTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedHideTimer = null;
        }
    }

    private void cancelQueryProgressDelayedShowTimer() {
        if (mQueryProgressDelayedShowTimer != null) {
            mQueryProgressDelayedShowTimer.removeCallbacksAndMessages(null);
            mQueryProgressDelayedShowTimer = null;
        }
    }

    /**
     * The exact match with 33803 must come first, because 33803 is 0x840B and shares bits with the
     * 0x8403 mask below; tested later it would get the local name. The values 8 and 512 share no
     * bits with that mask, so they reach their own checks, and any other value yields an empty
     * name.
     */
    private String getDeviceFilterNameForDeviceType(int ofDeviceType) {
        if (ofDeviceType == 33803) {
            return getString(StringIds.deviceFilterNameAll);
        } else if ((ofDeviceType & 0x8403) != 0) {
            return getString(StringIds.deviceFilterNameLocal);
        } else if (ofDeviceType == 8) {
            return getString(StringIds.deviceFilterNameCloud);
        } else if (ofDeviceType == 512) {
            return getString(StringIds.deviceFilterNameFacebook);
        } else {
            return "";
        }
    }

    /**
     * Posts with this controller as sender and no argument, only the first time it is called.
     */
    private void postFinishedInitialContentQueryNotification() {
        if (!mDidPostInitialContentQueryFinishedNotification) {
            mDidPostInitialContentQueryFinishedNotification = true;
            NotificationCenter.getInstance().postNotification(NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY, null, this);
        }
    }

    /**
     * Records the key and descriptor as current and runs the subclass hook once per descriptor
     * change; an exception from the hook is printed so query handling continues.
     */
    private void queryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor) {
        if (!mDidCallQueryDescriptorDidBecomeCurrent) {
            try {
                Object key = queryDescriptor.getKey();
                mCurrentQueryDescriptorKey = key;
                mCurrentQueryDescriptor = queryDescriptor;
                mDidCallQueryDescriptorDidBecomeCurrent = true;
                onQueryDescriptorDidBecomeCurrent(queryDescriptor, key);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes only the descriptor's own device when it has one in state 3; a device in any other
     * state, or no device, makes it refresh every device matching the type mask instead.
     */
    private void refreshDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        // attempt to trigger a refresh for affected devices of the given query descriptor
        Device device = queryDescriptor.getDevice();
        if ((device != null) && (device.getState() == 3)) {
            device.refresh(0);
        } else {
            ArrayList<Device> devices = DeviceManager.getInstance().getDevicesMatching(queryDescriptor.getDeviceTypeMask());
            for (Device d : devices) {
                d.refresh(0);
            }
        }
    }

    /**
     * Refuses to run before any result descriptor exists, since the refresh repeats that
     * descriptor. Example: last refresh at 10000 ms, now 10500 ms, so elapsed is 500 and a timer
     * fires after 2000 - 500 = 1500 ms; at 12000 ms elapsed is 2000, not below the limit, so the
     * refresh runs.
     */
    private void startRateLimitedRefreshQuery() {
        // determine if a refresh query can run, if not, schedule a query for the future
        long currentTime = System.currentTimeMillis();
        final long elapsedTime = currentTime - mMostRecentRefreshQueryTime;
        final MediaContentViewController self = this;

        // only allow refresh queries if results have been returned
        if (mCurrentQueryResultDescriptor == null) {
            return;
        }

        if (elapsedTime < MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY) {
            // too soon to run another query, schedule a query for later if one isn't already scheduled
            if (mScheduledRefreshQueryTimer == null) {
                mScheduledRefreshQueryTimer = new Handler();
                mScheduledRefreshQueryTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The timer field is cleared before the retry so the retry can schedule
                        // again if it is still too early.
                        self.mScheduledRefreshQueryTimer = null;
                        self.startRateLimitedRefreshQuery();
                    }}, MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY - elapsedTime);
            }
        } else {
            mMostRecentRefreshQueryTime = currentTime;
            // Refresh queries are marked animated; mediaContentQueryDidEnd uses that flag to tell
            // them from user queries and clear the right field.
            mCurrentRefreshQuery = createContentQuery();
            mCurrentRefreshQuery.setListener(this, null);
            mCurrentRefreshQuery.setQueryDescriptor(mCurrentQueryResultDescriptor);
            mCurrentRefreshQuery.setAnimated(true);
            mIsRefreshQueryScheduled = false;
            mCurrentRefreshQuery.execute();
        }
    }

    /**
     * Promotes the waiting query to current and runs it; the indicator is scheduled only if none
     * is pending and it is hidden or nothing has completed since the key changed.
     */
    private void startScheduledQuery() {
        final MediaContentViewController self = this;

        mCurrentQuery = mScheduledQuery;
        mScheduledQuery = null;

        if (mCurrentQuery != null) {
            if ((!self.isQueryProgressVisible() || self.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0) && (self.mQueryProgressDelayedShowTimer == null)) {

                // if progress not displayed yet, schedule to display progress with a delay
                self.mQueryProgressDelayedShowTimer = new Handler();
                self.mQueryProgressDelayedShowTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // When the new key has produced nothing yet, the table is emptied and
                            // the descriptor marked current, so the old key's items are not shown
                            // under the new one while loading continues.
                            if ((self.mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0) && !self.mDidCallQueryDescriptorDidBecomeCurrent) {
                                self.mCurrentQueryResult = new MediaContentQueryResult();
                                self.mCurrentQueryResultDescriptor = self.mCurrentQuery.getQueryDescriptor();
                                self.queryDescriptorDidBecomeCurrent(self.mCurrentQuery.getQueryDescriptor());
                                self.mTableView.setFastScrollingEnabled(false);
                                self.reloadData();
                            }

                            // set progress visible
                            self.setQueryProgressVisible(true);
                            self.updateContentOverlayView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY);
            }

            // Executes whether or not the indicator was scheduled; onQueryDidEnd cancels the
            // pending timer if the query ends within the delay.
            mCurrentQuery.execute();
        }
    }

    /**
     * Collects ids of devices that are still refreshing, using the same device-or-mask choice as
     * refreshDevicesForQueryDescriptor. Example: the mask matches three devices and one is
     * refreshing, so the set holds one id and the method returns true.
     */
    private boolean startTrackingRefreshingDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        Device device = queryDescriptor.getDevice();

        if ((device != null) && (device.getState() == 3) && (device.isRefreshing())) {
            mDevicesWhichAreaRefreshing = new HashSet<>(1);
            mDevicesWhichAreaRefreshing.add(device.getId());
        } else {
            ArrayList<Device> deviceList = DeviceManager.getInstance().getDevicesMatching(queryDescriptor.getDeviceTypeMask());
            int deviceCount = deviceList.size();
            for (Device d : deviceList) {
                if (d.isRefreshing()) {
                    if (mDevicesWhichAreaRefreshing == null) {
                        mDevicesWhichAreaRefreshing = new HashSet<>(deviceCount);
                    }

                    mDevicesWhichAreaRefreshing.add(d.getId());
                }
            }
        }

        return mDevicesWhichAreaRefreshing != null;
    }

    /**
     * Rebuilds the selection from entities the new result still contains, storing the result's own
     * instances; entities that vanished are dropped. Subscribers are notified even in batch
     * selection mode.
     */
    private void synchronizeSelectionWithQueryResults() {
        Selection priorSelection = mSelection;
        mSelection = new Selection();
        MediaEntity foundPriorSelectionEntity;
        for (MediaEntity priorSelectionEntity : priorSelection.getEntities()) {
            if ((foundPriorSelectionEntity = mCurrentQueryResult.findEntity(priorSelectionEntity)) != null) {
                mSelection.add(foundPriorSelectionEntity);
            }
        }
        onSelectionDidChange(mSelection);
    }

    /**
     * Ignores devices still refreshing; when the last tracked one stops, the 10 second timeout is
     * cancelled and the indicator hidden early.
     */
    private void trackRefreshStateChangeForDevice(Device device) {
        if ((mDevicesWhichAreaRefreshing != null) && (device != null) && (!device.isRefreshing())) {
            mDevicesWhichAreaRefreshing.remove(device.getId());
            if (mDevicesWhichAreaRefreshing.isEmpty()) {
                cancelQueryProgressDelayedHideTimer();
                setQueryProgressVisible(false);
                updateContentOverlayView();
            }
        }
    }

    /**
     * Expects a current result and result descriptor, which onCreate provides before the first
     * query. Order of checks: no network with a device-dependent descriptor and no matching
     * devices wins; then an empty result picks NO_CONTENT or NO_CONNECTED_DEVICES; a non-empty
     * result gives NONE. Example: an empty result, two matching devices and no specific device
     * gives NO_CONTENT.
     */
    private void updateContentOverlayView() {
        if (shouldEnableContentOverlay() && (mContentOverlayView != null)) {
            boolean displayContentOverlay = false;
            int contentOverlayType;
            MediaContentQueryDescriptor filter = mCurrentQueryResultDescriptor;
            int filterMask = filter.getDeviceTypeMask();
            ArrayList<Device> devices = DeviceManager.getInstance().getDevicesMatching(filterMask);

            // determine appropriate content overlay type
            if (!filter.isDeviceIndependent() && !NetworkMonitor.getInstance().isConnected4() && (devices.size() == 0)) {
                contentOverlayType = CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION;
            } else if (mCurrentQueryResult.isEmpty()) {
                if (!filter.isDeviceIndependent()) {
                    contentOverlayType = CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES;
                    // A specific device that is not in state 3 keeps the no-devices overlay even
                    // when other matching devices exist.
                    if ((devices.size() != 0) && ((filter.getDevice() == null) || (filter.getDevice().getState() == 3))) {
                        contentOverlayType = CONTENT_OVERLAY_TYPE_NO_CONTENT;
                    }
                } else {
                    contentOverlayType = CONTENT_OVERLAY_TYPE_NO_CONTENT;
                }
            } else {
                contentOverlayType = CONTENT_OVERLAY_TYPE_NONE;
            }

            // A subclass can replace the proposed kind here, for example to use the filter
            // variant.
            contentOverlayType = getMediaContentOverlayTypeForProposedMediaContentOverlayType(contentOverlayType);

            // configure overlay views from the options
            ImageView contentImageView = mContentOverlayImageView;
            View defaultFocusableView = null;

            Map<String, Object> options;
            // An empty or null option map counts as no overlay, which is how kinds the base
            // options method does not handle are shown as the plain table.
            if ((contentOverlayType != CONTENT_OVERLAY_TYPE_NONE)
                    && ((options = getConfigurationOptionsForMediaContentOverlayWithType(contentOverlayType)) != null)
                    && (options.size() > 0)) {
                displayContentOverlay = true;
                Integer indicatorImageId = (Integer)options.get(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID);
                String title = (String)options.get(CONTENT_OVERLAY_OPTION_TITLE);
                String message = (String)options.get(CONTENT_OVERLAY_OPTION_MESSAGE);
                String actionText = (String)options.get(CONTENT_OVERLAY_OPTION_ACTION_TEXT);
                Runnable actionRunnable = (Runnable)options.get(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE);
                String auxActionText = (String)options.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT);
                Runnable auxActionRunnable = (Runnable)options.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE);
                defaultFocusableView = (View)options.get(CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE);

                if (indicatorImageId != null) {
                    contentImageView.setImageResource(indicatorImageId.intValue());
                } else {
                    contentImageView.setImageDrawable(null);
                }

                contentImageView.setVisibility(indicatorImageId != null ? View.VISIBLE : View.GONE);
                mContentOverlayTitleView.setText(title);
                mContentOverlayTitleView.setVisibility((title != null) && (title.length() > 0) ? View.VISIBLE : View.GONE);
                mContentOverlayMessageView.setText(message);
                mContentOverlayMessageView.setVisibility((message != null) && (message.length() > 0) ? View.VISIBLE : View.GONE);
                mContentOverlayButton.setText(actionText);
                mContentOverlayButton.setVisibility((actionText != null) && (actionText.length() > 0) ? View.VISIBLE : View.GONE);
                mContentOverlayButtonRunnable = actionRunnable;
                mContentOverlayAuxButton.setText(auxActionText);
                mContentOverlayAuxButton.setVisibility((auxActionText != null) && (auxActionText.length() > 0) ? View.VISIBLE : View.GONE);
                mContentOverlayAuxButtonRunnable = auxActionRunnable;
            }

            // The loading indicator takes priority: while it is up the table stays visible and the
            // overlay hidden.
            if (displayContentOverlay && !mIsQueryProgressVisible) {
                mContentOverlayView.setVisibility(View.VISIBLE);
                mTableView.setVisibility(View.GONE);

                // focus the correct action button on TV
                if (isTv()) {
                    // An explicit focus view from the options wins over the primary button, and
                    // the button is focused only if it has text.
                    if (defaultFocusableView != null) {
                        defaultFocusableView.requestFocus();
                    } else if (mContentOverlayButton.getVisibility() == View.VISIBLE) {
                        mContentOverlayButton.requestFocus();
                    }
                }
            } else {
                // Clearing the stored runnables keeps a stale action from firing if the buttons
                // are clicked later.
                mContentOverlayView.setVisibility(View.GONE);
                contentImageView.setImageDrawable(null);
                mContentOverlayTitleView.setText("");
                mContentOverlayMessageView.setText("");
                mContentOverlayButton.setText("");
                mContentOverlayButtonRunnable = null;
                mContentOverlayAuxButton.setText("");
                mContentOverlayAuxButtonRunnable = null;
                mTableView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Begins batch selection mode.
     * While batch selection mode is on, selecting or deselecting entities does not call
     * onSelectionDidChange; endBatchSelection() turns the mode off and reports the selection once.
     */
    public void beginBatchSelection() {
        mIsBatchSelectionMode = true;
    }

    /**
     * Stops loading for visible cells only; off-screen cells are not touched.
     */
    protected void cancelImageLoading() {
        if (mTableView != null) {
            List<View> tableViews = mTableView.getVisibleTableViewCells();
            for (View v : tableViews) {
                cancelImageLoading(v);
            }
        }
    }

    protected void computeListViewLayoutParametersFromScreenConfiguration(Configuration configuration) {
        mNumberOfDisplayedColumns = getNumberOfColumnsForScreenConfiguration(configuration);
        mCollapsedSectionSize = mNumberOfDisplayedColumns * COLLAPSED_SECTION_MAX_ROWS;
    }

    /**
     * Factory for every query this class runs, so a subclass can return its own query type.
     */
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    /**
     * Does nothing and sends no notification when the selection is already empty.
     */
    public void deselectAll() {
        if (!mSelection.isEmpty()) {
            mSelection.clear();
            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public void deselectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null) {
            mSelection.remove(mediaEntity);
            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Sends one notification for all changes made during the batch, even if nothing changed.
     */
    public void endBatchSelection() {
        if (mIsBatchSelectionMode) {
            mIsBatchSelectionMode = false;
            onSelectionDidChange(mSelection);
        }
    }

    public final int getCollapsedSectionSize() {
        return mCollapsedSectionSize;
    }

    /**
     * The base version only handles the filtered-empty and no-network kinds; any other kind gets
     * an empty map, which hides the overlay. The no-network title embeds the device filter name
     * derived from the result descriptor's type mask.
     */
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int contentOverlayType) {
        HashMap<String, Object> options = new HashMap<>(8);
        Integer indicatorImageId = null;
        String title = null;
        String message = null;
        MediaContentQueryDescriptor queryDescriptor = mCurrentQueryResultDescriptor;
        int filterMask = queryDescriptor.getDeviceTypeMask();

        if (contentOverlayType == CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER) {
            indicatorImageId = DrawableIds.noContentFilterImage;
            title = getString(StringIds.noContentWithFilterTitle);
        } else if (contentOverlayType == CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION) {
            indicatorImageId = DrawableIds.noNetworkImage;
            title = getString(StringIds.noNetworkTitle, getDeviceFilterNameForDeviceType(filterMask));
            message = getString(StringIds.noNetworkMessage);
        }

        // Only non-null values are stored, so the reader's null checks see absent keys for unused
        // fields.
        if ((indicatorImageId != null) || (title != null) || (message != null)) {
            if (indicatorImageId != null) {
                options.put(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID, indicatorImageId);
            }

            if (title != null) {
                options.put(CONTENT_OVERLAY_OPTION_TITLE, title);
            }

            if (message != null) {
                options.put(CONTENT_OVERLAY_OPTION_MESSAGE, message);
            }
        }

        return options;
    }

    public MediaContentQueryDescriptor getCurrentQueryDescriptor() {
        return mCurrentQueryDescriptor;
    }

    public Object getCurrentQueryDescriptorKey() {
        return mCurrentQueryDescriptorKey;
    }

    public MediaContentQueryResult getCurrentQueryResults() {
        return mCurrentQueryResult;
    }

    public MediaContentQueryDescriptor getCurrentQueryResultsDescriptor() {
        return mCurrentQueryResultDescriptor;
    }

    protected abstract MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key);

    protected abstract Object getDefaultQueryDescriptorKey();

    protected int getMediaContentOverlayTypeForProposedMediaContentOverlayType(int proposedOverlayType) {
        return proposedOverlayType;
    }

    /**
     * Phone portrait gives 3 columns and landscape 5; other devices get 4 and 6.
     */
    protected int getNumberOfColumnsForScreenConfiguration(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return isPhone() ? 5 : 6;
        } else {
            return isPhone() ? 3 : 4;
        }
    }

    public final int getNumberOfDisplayedColumns() {
        return mNumberOfDisplayedColumns;
    }

    /**
     * The data source answers here describe an empty table; a subclass supplies the real rows and
     * sections.
     */
    @Override
    public int getNumberOfRowsForSection(int section) { return 0; }

    @Override
    public int getNumberOfSections() {
        return 0;
    }

    /**
     * A null key throws; a saved descriptor for the key is preferred over the subclass default.
     */
    protected MediaContentQueryDescriptor getQueryDescriptorForKey(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }

        SavedQueryState savedQueryState = mSavedQueryDescriptorStates.get(key);
        MediaContentQueryDescriptor queryDescriptor = (savedQueryState != null) ? savedQueryState.queryDescriptor : null;

        return (queryDescriptor != null) ? queryDescriptor : getDefaultQueryDescriptorForKey(key);
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) { return null; }

    @Override
    public int getRowViewType(int section, int row) { return 0; }

    @Override
    public int getRowViewTypeCount() {
        return 0;
    }

    public TableView.ScrollPosition getScrollPosition() {
        TableView.ScrollPosition position = mTableView.getScrollPosition();
        return position;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) { return null; }

    @Override
    public int getSectionHeaderViewType(int section) { return 0; }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return null;
    }

    /**
     * Passes 0 as the cloud-only id, which disables that branch because it requires an id above 0.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int singleImageStringId, int singleVideoStringId, int multiMediaStringId) {
        return getSelectedStringBasedOnCurrentFilter(singleImageStringId, singleVideoStringId, multiMediaStringId, 0);
    }

    public final Selection getSelection() {
        return mSelection;
    }

    protected TableView getTableView() {
        return mTableView;
    }

    protected int getViewResourceID() {
        return LayoutIds.mediaContentView;
    }

    /**
     * Notifications may come from other threads, so handling is moved to the UI thread; names
     * other than these three are ignored. The state-change argument must be an Integer and the
     * sender a Device.
     */
    @Override
    public void handleNotification(String name, final Object arg, final Object sender) {
        if (name == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" || name == "dev.state.change" || name == "dev.refreshingStateDidChange") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == name) {
                        onMediaLibraryDidChangeNotification((MediaLibraryNotification)arg);
                    } else if ("dev.state.change" == name) {
                        onDeviceStateDidChangeNotification((Device)sender, ((Integer)arg).intValue());
                    } else if ("dev.refreshingStateDidChange" == name) {
                        onDeviceRefreshStateDidChangeNotification((Device)sender);
                    }
                }
            });
        }
    }

    @Override
    public boolean hasHeaderForSection(int section) { return false; }

    /**
     * Null entities and custom-action entities cannot be selected.
     */
    protected boolean isMediaEntitySelectable(MediaEntity mediaEntity) {
        if (mediaEntity == null) {
            return false;
        }
        if (mediaEntity.isCustomAction()) {
            return false;
        }
        return true;
    }

    public final boolean isMediaEntitySelected(MediaEntity mediaEntity) {
        return mSelection.contains(mediaEntity);
    }

    protected boolean isQueryProgressVisible() {
        return mIsQueryProgressVisible;
    }

    /**
     * A null section, a section without a key, or a key never expanded all read as collapsed.
     */
    protected boolean isSectionExpanded(Section section) {
        String key = section != null ? section.getKey() : null;
        if ((key != null) && (mIsSectionExpanded != null)) {
            Boolean b = mIsSectionExpanded.get(key);
            return (b != null) && b.booleanValue();
        }
        return false;
    }

    public final boolean isSelectionMode() {
        return mIsSelectionMode;
    }

    /**
     * Keys are compared by identity, so an equal but distinct key object still triggers a new
     * query. Leaving a key exits selection mode, saves the old descriptor with the table's scroll
     * position, and restores the new key's saved state or starts it at the empty scroll position;
     * the table view must exist at that point.
     */
    public void makeQueryDescriptorWithKeyCurrent(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        if (key != mCurrentQueryDescriptorKey) {
            setSelectionMode(false, true);

            // save state of the current query descriptor
            if (mCurrentQueryDescriptorKey != null) {
                SavedQueryState savedQueryState = new SavedQueryState(mCurrentQueryDescriptor, mTableView.getScrollPosition());
                mSavedQueryDescriptorStates.put(mCurrentQueryDescriptorKey, savedQueryState);
            }

            SavedQueryState savedQueryState = mSavedQueryDescriptorStates.get(key);
            MediaContentQueryDescriptor queryDescriptor;
            TableView.ScrollPosition scrollPosition;
            if (savedQueryState != null) {
                queryDescriptor = savedQueryState.queryDescriptor;
                scrollPosition = savedQueryState.scrollPosition;
            } else {
                queryDescriptor = getQueryDescriptorForKey(key);
                if (queryDescriptor == null) {
                    throw new NullPointerException();
                }
                scrollPosition = TableView.EMPTY_SCROLL_POSITION;
            }

            queryDescriptor.setKey(key);

            // Reset before the query starts so the first end afterwards, or the delayed-show
            // timer, marks the new descriptor current.
            mQueryCompletedCountSinceMostRecentCurrentDescriptorChange = 0;
            mDidCallQueryDescriptorDidBecomeCurrent = false;
            onQueryDescriptorWillBecomeCurrent(queryDescriptor, key);
            queryWithQueryDescriptor(queryDescriptor, scrollPosition);
        }
    }

    @Override
    public final void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error) {
        if (!isAdded()) {
            return;
        }

        if (query.isAnimated()) {
            mCurrentRefreshQuery = null;
        } else {
            mCurrentQuery = null;
        }

        mQueryCompletedCount++;
        mQueryCompletedCountSinceMostRecentCurrentDescriptorChange++;

        if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 1) {
            queryDescriptorDidBecomeCurrent(query.getQueryDescriptor());
        }

        // Exceptions from the hook are printed so later ends are still counted.
        try {
            onQueryDidEnd(query, result, error, mQueryCompletedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void mediaContentQueryWillBegin(MediaContentQuery query) {
        onQueryWillBegin(query);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These observers are removed in onDestroyView.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        NotificationCenter.getInstance().addObserver(this, "dev.refreshingStateDidChange");
    }

    /**
     * Only when the subclass asks for it, by default on tablets. The data source is detached while
     * the column count changes so the table does not read counts from a half-updated layout, then
     * reattached with its old scroll position.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (shouldRecomputeTableLayoutOnConfigurationChange()) {
            TableView.ScrollPosition scrollPosition = null;
            if (mTableView != null) {
                scrollPosition = mTableView.getScrollPosition();
                mTableView.setDataSource(null);
            }

            computeListViewLayoutParametersFromScreenConfiguration(newConfig);

            if (mTableView != null) {
                mTableView.setDataSource(this);
                mTableView.setScrollPosition(scrollPosition);
                reloadData();
            }
        }
    }

    /**
     * Sets up an empty result and a default descriptor only the first time, or again after
     * onDestroy cleared the result, so the overlay and other readers have values before any query
     * ends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mCurrentQueryResult == null) {

            // create query descriptor if needed
            if (mCurrentQueryDescriptor == null) {
                mCurrentQueryDescriptor = getDefaultQueryDescriptorForKey(getDefaultQueryDescriptorKey());
            }
            mCurrentQueryResult = new MediaContentQueryResult();
            mCurrentQueryResultDescriptor = new MediaContentQueryDescriptor(mCurrentQueryDescriptor);
        }
    }

    /**
     * Computes columns before wiring the table so the first data source calls see the right
     * layout; overlay views are looked up only when the overlay is enabled.
     */
    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        View contentView = layoutInflater.inflate(getViewResourceID(), null);
        computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());
        mTableView = (TableView)contentView.findViewById(ViewIds.tableView);
        mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
        mTableView.setDataSource(this);

        if (shouldEnableContentOverlay()) {
            // grab references to content overlay views
            mContentOverlayView = (ViewGroup)contentView.findViewById(ViewIds.contentOverlay);
            mContentOverlayImageView = (ImageView)contentView.findViewById(ViewIds.contentOverlayImage);
            mContentOverlayTitleView = (TextView)contentView.findViewById(ViewIds.contentOverlayTitle);
            mContentOverlayMessageView = (TextView)contentView.findViewById(ViewIds.contentOverlayMessage);
            mContentOverlayButton = (Button)contentView.findViewById(ViewIds.contentOverlayButton);
            mContentOverlayAuxButton = (Button)contentView.findViewById(ViewIds.contentOverlayAuxButton);

            // only tv needs content overlay margins
            if (isTv()) {
                // The same vertical margin is applied to image, title and message while their
                // horizontal margins are kept.
                int margin = (int)(resources.getDimension(DimenIds.contentOverlayMargin));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mContentOverlayImageView.getLayoutParams();
                params.setMargins(params.leftMargin, margin, params.rightMargin, margin);
                mContentOverlayImageView.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)mContentOverlayTitleView.getLayoutParams();
                params.setMargins(params.leftMargin, margin, params.rightMargin, margin);
                mContentOverlayTitleView.setLayoutParams(params);

                params = (LinearLayout.LayoutParams)mContentOverlayMessageView.getLayoutParams();
                params.setMargins(params.leftMargin, margin, params.rightMargin, margin);
                mContentOverlayMessageView.setLayoutParams(params);
            }

            // wire button actions
            mContentOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentOverlayButtonRunnable != null) {
                        mContentOverlayButtonRunnable.run();
                    }
                }
            });

            mContentOverlayAuxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentOverlayAuxButtonRunnable != null) {
                        mContentOverlayAuxButtonRunnable.run();
                    }
                }
            });

        }

        mMediaLoadingView = (FadingProgressBar) contentView.findViewById(ViewIds.mediaLoadingView);

        if (mMediaLoadingView != null) {
            mMediaLoadingView.setShowAnimationDuration(LOADING_VIEW_FADE_IN_DURATION);
            mMediaLoadingView.setHideAnimationDuration(LOADING_VIEW_FADE_OUT_DURATION);
        }

        return contentView;
    }

    /**
     * Cancels both queries and both timers so no callback reaches a destroyed controller, and
     * clears the result so onCreate rebuilds it.
     */
    @Override
    public void onDestroy() {
        cancelCurrentQuery();
        cancelCurrentRefreshQuery();
        cancelQueryProgressDelayedHideTimer();
        cancelQueryProgressDelayedShowTimer();

        mCurrentQueryResult = null;
        mCurrentQueryResultDescriptor = null;
        mShouldRefreshQueryResultsWhenBecomingVisible = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
        NotificationCenter.getInstance().removeObserver(this, "dev.refreshingStateDidChange");
        cancelImageLoading();

        mTableView = null;
        mMediaLoadingView = null;
        mContentOverlayView = null;
        mContentOverlayImageView = null;
        mContentOverlayTitleView = null;
        mContentOverlayMessageView = null;
        mContentOverlayButton = null;
        mContentOverlayAuxButton = null;
        super.onDestroyView();
    }

    protected void onDeviceRefreshStateDidChangeNotification(Device device) {
        trackRefreshStateChangeForDevice(device);
    }

    /**
     * Requeries only when the device is now in state 3 or the notified value is 3; a hidden
     * controller defers the refresh to onVisible.
     */
    protected void onDeviceStateDidChangeNotification(Device device, int deviceType) {
        int deviceState = device.getState();
        boolean connectedStateChange = ((deviceState == 3) || ((deviceState != 3) && (deviceType == 3)));

        if (connectedStateChange) {
            if (shouldDeferRefreshQuery()) {
                mShouldRefreshQueryResultsWhenBecomingVisible = true;
            } else if (shouldRequeryForDeviceStateChange(device, mCurrentQueryResultDescriptor)) {
                refreshCurrentQueryResults();
            }
        }
    }

    @Override
    protected void onHidden() {
        cancelImageLoading();

        if (mTableView != null) {
            mTableView.stopSmoothScroll();
        }

        super.onHidden();
    }

    /**
     * Changes arriving while hidden always defer a refresh; otherwise the subclass decides, and
     * the base rule never requeries.
     */
    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaObject> notification) {
        if (shouldDeferRefreshQuery()) {
            mShouldRefreshQueryResultsWhenBecomingVisible = true;
        } else if (shouldRequeryForMediaLibraryChange(notification, mCurrentQueryResultDescriptor)) {
            refreshCurrentQueryResults();
        }
    }

    protected void onQueryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object key) {
        RtLog2.debug("RP-Application", this + ".onQueryDescriptorDidBecomeCurrent(" + key + ")");
    }

    protected void onQueryDescriptorWillBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object key) {
        RtLog2.debug("RP-Application", this + ".onQueryDescriptorWillBecomeCurrent(" + key + ")");
    }

    /**
     * A refresh that failed keeps the old result; user queries always replace it, error or not.
     * After adopting the result it starts any waiting query, re-runs a requested refresh, and
     * decides the indicator before reloading the table.
     */
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error, int queryCount) {
        boolean animated = query.isAnimated();
        RtLog2.debug("RP-Application", this + ".onQueryDidEnd(" + query.getQueryDescriptor().getKey() + ", " + result + ", " + error + ", " + queryCount + ", c: " + result.getTotalCount() + ")");

        if (!animated || (animated && (error == null))) {
            mCurrentQueryResult = result;
            mCurrentQueryResultDescriptor = query.getQueryDescriptor();
        }

        boolean startedScheduledQuery = false;
        // A waiting query means this result is already outdated, so later steps skip the indicator
        // hide, device refresh and table reload.
        if (mScheduledQuery != null) {
            startScheduledQuery();
            startedScheduledQuery = true;
        }

        if (mIsRefreshQueryScheduled) {
            startRateLimitedRefreshQuery();
        }

        boolean isTrackingDeviceRefresh = false;

        // device refresh check should only run on the non-refresh query results
        if (!animated) {
            // An empty, successful user result while devices are still refreshing keeps the
            // indicator up instead of showing an empty overlay.
            if ((error == null) && !startedScheduledQuery) {
                if (mCurrentQueryResult.isEmpty()) {
                    isTrackingDeviceRefresh = startTrackingRefreshingDevicesForQueryDescriptor(query.getQueryDescriptor());
                }
            }
        }

        if (!startedScheduledQuery && !isTrackingDeviceRefresh) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(false);
        }

        if (isTrackingDeviceRefresh) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(true);

            // hide the progress after a timeout even if devices are still refreshing
            final MediaContentViewController self = this;
            // Example: devices still refreshing after 10000 ms get the indicator hidden anyway;
            // trackRefreshStateChangeForDevice cancels this timer if they finish first.
            mQueryProgressDelayedHideTimer = new Handler();
            mQueryProgressDelayedHideTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.setQueryProgressVisible(false);
                    self.updateContentOverlayView();
                }
            }, QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT);
        }

        // trigger the devices of the query to refresh after a non-refresh query
        if (!startedScheduledQuery && !animated) {
            refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
        }

        if (!startedScheduledQuery) {
            // synchronize selection with the new query results
            if (!mSelection.isEmpty()) {
                synchronizeSelectionWithQueryResults();
            }

            TableView tableView = mTableView;
            if (tableView != null) {
                TableView.ScrollPosition scrollPosition = query.getScrollPosition();

                // Fast scrolling is off during the reload and then set from the new result, which
                // enables it only for sectioned results by default.
                tableView.setFastScrollingEnabled(false);
                reloadData(scrollPosition);
                tableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
            }

        }

        // trigger initial query finished hook at very end
        if (queryCount == 1) {
            postFinishedInitialContentQueryNotification();
        }
    }

    protected void onQueryWillBegin(MediaContentQuery query) {
        RtLog2.debug("RP-Application", this + ".onQueryWillBegin(" + query.getQueryDescriptor().getKey() + ")");
    }

    protected void onSelectionDidChange(Selection selection) {}

    protected void onSelectionModeDidChange(boolean selectionMode, boolean animated) {}

    /**
     * No result yet means either no query has ever ended, so the default key is made current, or
     * the current descriptor gave nothing, so it is queried again. A refresh deferred while hidden
     * runs next; otherwise devices are refreshed and the table reloaded.
     */
    @Override
    protected void onVisible() {
        super.onVisible();

        if (mCurrentQueryResult.isEmpty()) {
            // we have not run any queries yet, do now
            if (mQueryCompletedCount == 0) {
                makeQueryDescriptorWithKeyCurrent(getDefaultQueryDescriptorKey());
            } else {
                queryWithCurrentQueryDescriptor();
            }
        } else if (mShouldRefreshQueryResultsWhenBecomingVisible) {
            mShouldRefreshQueryResultsWhenBecomingVisible = false;
            refreshCurrentQueryResults();
        } else {
            if (mCurrentQueryResultDescriptor != null) {
                refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
            }

            reloadData();
            if (mIsQueryProgressVisible) {
                setQueryProgressVisible(true);
            }
        }
    }

    protected void onWillQueryWithQueryDescriptor(@NonNull MediaContentQueryDescriptor queryDescriptor) {}

    @Override
    public void prepareViewForReuse(View view) {}

    public void queryWithCurrentQueryDescriptor() {
        queryWithQueryDescriptor(mCurrentQueryDescriptor);
    }

    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        queryWithQueryDescriptor(queryDescriptor, null);
    }

    /**
     * Skipped while a user query runs, since its result will replace the table anyway. If a
     * refresh is already running, the flag makes onQueryDidEnd start another when it ends.
     */
    public void refreshCurrentQueryResults() {
        if((mCurrentQueryResultDescriptor != null) && (mCurrentQuery == null)) {
            RtLog2.debug("RP-Application", this + ".refreshCurrentQueryResults()");
            mIsRefreshQueryScheduled = (mCurrentRefreshQuery != null);
            if (!mIsRefreshQueryScheduled) {
                startRateLimitedRefreshQuery();
            }
        }
    }

    protected void reloadData() {
        reloadData(null);
    }

    public final void scrollToBeginning() {
        if (mTableView != null) {
            mTableView.scrollToTop();
        }
    }

    /**
     * Scrolls to the section of the closest item, using the index's x as the section and -1 as the
     * row; nothing happens when no index is found.
     */
    public final void scrollToMediaItemWithReleaseDate(Date releaseDate) {
        if (mTableView != null) {
            Point2 indexPath = mCurrentQueryResult.findClosestIndex(releaseDate);

            if (indexPath != null) {
                int rowOffset = mTableView.getFlatPosition(indexPath.x, -1);
                mTableView.scrollToRowOffset(rowOffset, 0);
            }
        }
    }

    public void selectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null) {
            mSelection.add(mediaEntity);
            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Only a real change updates the flag and animates the loading view; the flag changes even
     * when no loading view exists.
     */
    protected void setQueryProgressVisible(boolean visible) {
        if (visible != mIsQueryProgressVisible) {
            mIsQueryProgressVisible = visible;

            if (mMediaLoadingView != null) {
                if (visible) {
                    mMediaLoadingView.show();
                } else {
                    mMediaLoadingView.hide();
                }
            }
        }
    }

    public void setScrollPosition(TableView.ScrollPosition scrollPosition) {
        if (mTableView != null) {
            mTableView.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Collapsing removes the key rather than storing false, and every call reloads the table.
     */
    protected void setSectionExpanded(Section section, boolean expanded) {
        String key = section.getKey();

        if (expanded) {
            if (mIsSectionExpanded == null) {
                mIsSectionExpanded = new HashMap<>();
            }

            mIsSectionExpanded.put(key, true);
        } else if (mIsSectionExpanded != null) {
            mIsSectionExpanded.remove(key);
        }

        reloadData();
    }

    /**
     * Adds to the current selection without clearing it, and notifies whenever anything was added,
     * even in batch mode; null clears the selection instead.
     */
    public void setSelection(Selection selection) {
        if (selection == null) {
            deselectAll();
        } else {
            int count = 0;
            for (MediaEntity element : selection.getEntities()) {
                mSelection.add(element);
                count++;
            }

            if (count > 0) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public final void setSelectionMode(boolean selectionMode) {
        setSelectionMode(selectionMode, true);
    }

    /**
     * Defers when the controller is not visible or not marked visible to the user.
     */
    protected boolean shouldDeferRefreshQuery() {
        return !isVisible() || !getUserVisibleHint();
    }

    protected boolean shouldEnableContentOverlay() { return true; }

    protected boolean shouldEnableFastScrolling(MediaContentQueryResult queryResult) {
        return queryResult.hasSections();
    }

    protected boolean shouldRecomputeTableLayoutOnConfigurationChange() {
        return isTablet();
    }

    protected boolean shouldRequeryForDeviceStateChange(Device device, MediaContentQueryDescriptor queryDescriptor) {
        return true;
    }

    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<MediaObject> notification, MediaContentQueryDescriptor queryDescriptor) {
        return false;
    }

    public void toggleSelectMediaEntity(MediaEntity mediaEntity) {
        if (mSelection.contains(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }
    }

    /**
     * Branch order matters because contentFilter 2 picks the cloud-only id only when mediaKind is
     * also 2 and that id is above 0; otherwise 1 picks the video id, 2 the multi-item id, and any
     * other value the image id.
     */
    protected String getSelectedStringBasedOnCurrentFilter(int singleImageStringId, int singleVideoStringId, int multiMediaStringId, int singleMediaItemCloudOnlyStringId) {
        int contentFilter = mCurrentQueryResultDescriptor.getContentFilter();
        int mediaKind = mCurrentQueryResultDescriptor.getMediaKind();
        int stringId = singleImageStringId;
        String resultString;

        if ((singleMediaItemCloudOnlyStringId > 0) && (contentFilter == 2) && (mediaKind == 2)) {
            stringId = singleMediaItemCloudOnlyStringId;
        } else if (contentFilter == 1) {
            stringId = singleVideoStringId;
        } else if (contentFilter == 2) {
            stringId = multiMediaStringId;
        }

        resultString = getString(stringId);
        return resultString;
    }

    /**
     * Only the newest request survives: a query already waiting is replaced. When a query is
     * running it is cancelled and the new one stays in mScheduledQuery until onQueryDidEnd starts
     * it; otherwise it starts now. Device tracking and the hide timeout are cleared first so they
     * cannot affect the new query.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition scrollPosition) {

        RtLog2.debug("RP-Application", this + ".queryWithQueryDescriptor(" + queryDescriptor.getKey() + ", " + scrollPosition + ")");
        onWillQueryWithQueryDescriptor(queryDescriptor);

        cancelCurrentRefreshQuery();

        boolean currRunning = cancelCurrentQuery();
        mDevicesWhichAreaRefreshing = null;
        cancelQueryProgressDelayedHideTimer();

        mScheduledQuery = createContentQuery();
        mScheduledQuery.setListener(this, null);
        mScheduledQuery.setQueryDescriptor(new MediaContentQueryDescriptor(queryDescriptor));
        mScheduledQuery.setScrollPosition(scrollPosition);
        mScheduledQuery.setAnimated(false);

        if (currRunning == false) {
            startScheduledQuery();
        }
    }

    /**
     * The overlay is updated before the table is notified so the visible view matches the new
     * data; reloadData() passes null as the scroll position.
     */
    protected void reloadData(TableView.ScrollPosition resetScrollPosition) {
        if (mTableView != null) {
            updateContentOverlayView();
            mTableView.notifyDataChanged();
            mTableView.setScrollPosition(resetScrollPosition);
        }
    }

    /**
     * Only a real change runs the hook and reloads, so the cells redraw for the new mode.
     */
    public final void setSelectionMode(boolean selectionMode, boolean animated) {
        if (mIsSelectionMode != selectionMode) {
            mIsSelectionMode = selectionMode;
            onSelectionModeDidChange(selectionMode, animated);
            reloadData();
        }
    }

    /**
     * Only cells that implement CompletionCallback are told to complete; other views are left
     * alone.
     */
    protected void cancelImageLoading(View view) {
        if (view instanceof CompletionCallback) {
            ((CompletionCallback)view).onComplete();
        }
    }

    // Nested types

    private class SavedQueryState {

        /**
         * Pair stored per key in mSavedQueryDescriptorStates, filled only when that key stops
         * being current.
         */
        MediaContentQueryDescriptor queryDescriptor;
        TableView.ScrollPosition scrollPosition;

        public SavedQueryState(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition scrollPosition) {
            this.queryDescriptor = queryDescriptor;
            this.scrollPosition = scrollPosition;
        }
    }
}
