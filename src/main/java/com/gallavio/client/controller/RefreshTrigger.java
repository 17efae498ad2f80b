/*
 * Decides which data types need refreshing and then refreshes them, reporting progress as
 * RefreshMessage codes on the bus. startRefresh first checks its guards. It then asks
 * collectSourcesToRefresh for a list of keys: every key when forced, otherwise the keys flagged by
 * collectRemoteChanges from local trackers and one server "profile/changes" query. refreshSources
 * handles keys with no active source (profile, family status, subscription, quota, profile photo)
 * directly, syncs folders once, then runs one SyncTask per matching active source. The
 * runningState relay and the volatile cancelRequested flag are shared with cancel(), isRunning()
 * and runningObservable() callers. Once the guards pass, finishRefresh runs in a finally block,
 * and the boolean result tells the caller whether to retry with a higher attempt count.
 */
package com.gallavio.client.controller;

import app.account.AccountPictureUploader;
import app.account.AccountQuotaHandler;
import analytics.Analytics2;
import app.bus.Bus;
import app.bus.MessageBus;
import json.JsonArray;
import json.JsonObject;
import app.media3.MediaSourceProvider;
import analytics.AnalyticsManager;
import app.dialog.PlatformLocator;
import app.plugins.SourceManager;
import app.plugins.SyncSource;
import sync.source.TrackableSyncSource;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.media.model.AccountQuota;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.jakewharton.rxrelay3.BehaviorRelay;

import io.reactivex.rxjava3.core.Observable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements the business logic for refresh operations.
 * It is responsible for determining which data types should be synced and for synchronizing those data types.
 */
public class RefreshTrigger {

    private static final String TAG_LOG = "RefreshTrigger";

    /**
     * Starts false and is set true only around refreshSources in startRefresh. A BehaviorRelay
     * replays its latest value, so subscribers to runningObservable get the current state at once.
     */
    final private BehaviorRelay<Boolean> runningState = BehaviorRelay.createDefault(false);

    /**
     * Built once in the constructor on the registry's root source; cancel() forwards to it so a
     * folder sync in progress can be stopped.
     */
    private final FolderSyncTask folderSync;
    /**
     * Volatile because cancel() may run on a different thread from the refresh. startRefresh
     * clears it before and after refreshSources, so a cancel requested before a refresh begins is
     * discarded.
     */
    private volatile boolean cancelRequested = false;

    private final Controller controller;
    private final SourceManager sourceRegistry;
    private final Configuration configuration;
    private final AccountQuotaHandler quotaSource;
    private final GracePeriodHandler syncScheduler;
    private final PlansRepository subscriptionService;

    /**
     * Thrown by collectRemoteChanges only on an HTTP 500; collectSourcesToRefresh catches it and
     * returns an empty list, so startRefresh takes its nothing-to-sync path.
     */
    private static class NotRecoverableError extends Exception{}

    public RefreshTrigger(Controller controller,
                          AccountQuotaHandler quotaSource,
                          GracePeriodHandler syncScheduler,
                          PlansRepository subscriptionService) {
        this.controller = controller;
        this.quotaSource = quotaSource;
        this.syncScheduler = syncScheduler;
        this.subscriptionService = subscriptionService;
        // The task queue and configuration are taken from the controller here, so the controller
        // must already provide them when this object is built.
        this.sourceRegistry = controller.getTaskQueue();
        this.configuration = controller.getConfiguration();
        folderSync = new FolderSyncTask(sourceRegistry.getRootSource(), controller);
    }

    // --- Logger message methods
    private static String getRetryNotRequiredAfterNoChangesMessage() {
        return "Retry is not required";
    }

    private static String getRetryRequiredAfterNoChangesMessage() {
        return "Retry is required";
    }

    private static String getDeepSyncChangesCountMessage(Vector chc) {
        return "Number of changes to deep sync " + chc.size();
    }

    private static String getReceivedRefreshMessage() {
        return "Received refresh request";
    }

    private static String getNullListMessage() {
        return "refreshablePlugins is null";
    }

    private static String getDeepSyncCountMessage(Vector chc) {
        return "Number of sources to be deep synced " + chc.size();
    }

    private static String getCheckingLocalChangesMessage() {
        return "Checking if there are local changes";
    }

    private static String getCheckingRemoteChangesMessage(StringBuilder sourcesHolder) {
        return "Checking if there are remote changes sourcesList=" + sourcesHolder;
    }

    private static String getIncrementalChangesErrorMessage() {
        return "Cannot get list of incremental changes";
    }

    private static String getAttemptMessage(int attempts) {
        return "Refresh attempt #" + attempts;
    }

    private static String getStartedMessage(Vector chc) {
        return "Refresh started of " + chc.size() + " source(s)";
    }

    private static String getPictureErrorMessage(Exception e) {
        return "Failed to retrieve account picture profile" + e.getLocalizedMessage();
    }

    private static String getFoldersFailedMessage() {
        return "Folders sync failed";
    }

    private static String getFoldersNetworkFailedMessage() {
        return "Folders sync failed due to network";
    }

    private static String getFoldersSucceededMessage() {
        return "Folders sync succeeded";
    }

    private static String getCancellingMessage() {
        return "Refresh is cancelling, giving up";
    }

    private static String getRetryRequiredMessage() {
        return "Retry is required";
    }

    private static String getRetryNotRequiredMessage() {
        return "Retry is not required";
    }

    private static String getOnPostSyncRequestMessage() {
        return "OnpostSyncRequest";
    }

    private static String getRetryRemoteImportMessage(SyncSource source) {
        return "Retry is required due to remote import in progress of " + source.getLabel();
    }

    private static String getNetworkFailureMessage(SyncSource source) {
        return "Refresh of " + source.getLabel() + " failed due to network";
    }

    private static String getSyncFailureMessage(SyncSource source, SyncException e) {
        return "Refresh of " + source.getLabel() + " failed due to: " + e.getLocalizedMessage();
    }

    private static String getCancelledNoRetryMessage() {
        return "Refresh got cancelled, retry is not required";
    }

    private static String getRefreshEndedMessage() {
        return "Refresh ended";
    }

    private static String getMaxAttemptsMessage() {
        return "Max attempt count reached, can't retry";
    }

    private static String getNotLoggedInMessage() {
        return "Ignoring request to start a refresh as the user is not logged in";
    }

    private static String getAlreadyRunningMessage() {
        return "Ignoring request to start a refresh as there is one running";
    }

    private static String getNoDeepSyncChangesMessage() {
        return "No changes to deep sync";
    }

    private static String getRemoteImportInProgressMessage() {
        return "Remote import is in progress";
    }

    private static String getNotRecoverableMessage() {
        return "Not recoverable error occurred, no need to perform any further request";
    }

    private static String getQuickSyncCheckMessage() {
        return "Performing quick sync check";
    }

    private static String getHaveGcmTokenMessage() {
        return "we have GCM token in configuration, no need to get it";
    }

    private static String getMissingGcmTokenMessage() {
        return "Missing GCM token in configuration, updating it";
    }

    // ---- end of logger messages

    /**
     * Converts a byte count to megabytes, keeping -1 as is.
     */
    private long toMegabytes(long value) {
        // -1 is the unlimited marker from reportAccountInfo and passes through unchanged. Other
        // values use integer division, so 5,242,879 bytes becomes 4 MB, not 5.
        if (value == -1)
            return -1;
        return value / (1024 * 1024);
    }

    /**
     * Cancel the currently running refresh process, if any.
     */
    public void cancel() {
        if (folderSync != null) {
            folderSync.cancel();
        }
        cancelRequested = true;
        // Posts code 5 with a null source. The flag is read only between sources in
        // refreshSources, so it does not interrupt a SyncTask that is already running.
        MessageBus.getInstance().post(new RefreshMessage(null, 5));
    }

    protected void postCompletedMessage() {
        Bus.post(new RefreshMessage(13));
    }

    private void postSourceResult(SyncSource source, boolean success) {
        // Code 1 reports a successful source and code 2 a failed one.
        Bus.post(new RefreshMessage(source, success ? 1 : 2));
    }

    /**
     * Whether another refresh attempt is allowed.
     */
    private boolean canRetry(int attempt) {
        // Allows attempts 0 through 9. startRefresh refuses to start at 10 or more, which caps the
        // caller's retry loop.
        return attempt < 10;
    }

    private void runPostRefreshTasks() {
        // The native notification check runs only when the connection provider reports pending
        // actions and the cloud feature is enabled.
        if (controller.getConnectionProvider().hasPendingActions()) {
            if (PlatformLocator.getFeatures().isCloudEnabled()) { // only when we are enabled
                syncScheduler.checkNativeNotification();
            }
        }
    }

    private void postSourceStarted(SyncSource source) {
        Bus.post(new RefreshMessage(source, 0));
    }

    /**
     * Collects the local and remote changes of the given sources into the change map.
     *
     * @return the response time reported by the server, or -1 if not available
     */
    private long collectRemoteChanges(List<SyncSource> refreshablePlugins, LinkedHashMap<String, Boolean> changeMap) throws NotRecoverableError {
        // A new handler is created for each call through the overridable createSapiHandler.
        SapiHandler sapih = createSapiHandler();

        Logger.info(TAG_LOG, () -> getCheckingLocalChangesMessage());
        Vector mTypes = new Vector();

        long requestTime = -1;

        try {
            StringBuilder sourcesHolder = new StringBuilder();

            // Get remote changes for the supplied sources.
            long minTimestamp = Long.MAX_VALUE;

            for (int i = 0; i < refreshablePlugins.size(); i++) {
                SyncSource syncSource = refreshablePlugins.get(i);

                if (syncSource.isActive()) {
                    app.sync.model.SyncSource sync = syncSource.getSource();
                    int sourceFlags = syncSource.getConfig().getStatus();
                    // Only sources whose config status is 128 are checked incrementally. Any other
                    // status marks every key of the source changed, and the source is left out of
                    // the server query.
                    if (sourceFlags == 128) {
                        boolean hasLocalChanges = false;
                        // Only trackable sources can report local changes. Other sources leave
                        // hasLocalChanges false, so they are queried, and their keys keep the
                        // false value the caller put in changeMap.
                        if (sync instanceof TrackableSyncSource) {
                            TrackableSyncSource tss = (TrackableSyncSource) sync;
                            hasLocalChanges = tss.getTracker().isChanged();
                            if (Logger.isLoggable(1)) {
                                Logger.infoMessage(TAG_LOG, "Source " + syncSource.getLabel() + " local changes=" + hasLocalChanges);
                            }
                            for (String key : syncSource.getKeys()) {
                                changeMap.put(key, hasLocalChanges);
                            }
                        }
                        // A source with local changes is already marked changed and adds nothing
                        // to the query: no timestamp, media types or keys.
                        if (!hasLocalChanges) {
                            long st = syncSource.getConfig().getLastSyncEndTime();

                            // The query starts from the oldest last-sync end time among the
                            // queried sources, so nothing newer than any of them is missed. For
                            // example, end times 1000 and 700 give from=700.
                            if (st < minTimestamp) {
                                minTimestamp = st;
                            }
                            if (syncSource.getSource() instanceof MediaSourceProvider) {
                                Vector<String> types = ((MediaSourceProvider) syncSource.getSource()).getSupportedTypes();
                                if (types != null && !types.isEmpty()) {
                                    for (String type : types) {
                                        if (!mTypes.contains(type)) {
                                            mTypes.add(type);
                                        }
                                    }
                                }
                            }

                            for (String key : syncSource.getKeys()) {
                                // Keys are joined with commas, skipping any key already found in
                                // the string, so a key shared by two sources appears once.
                                if (sourcesHolder.indexOf(key) < 0) {
                                    if (sourcesHolder.length() > 0) {
                                        sourcesHolder.append(",");
                                    }
                                    sourcesHolder.append(key);
                                }
                            }
                        }
                    } else {
                        // Not optimizing this one
                        for (String key : syncSource.getKeys()) {
                            changeMap.put(key, true);
                        }
                    }
                }
            }
            // Overwrites the default false for "label" with the source manager's own shouldSync
            // answer.
            changeMap.put("label", Controller.getInstance().getControllerState().getSourceManager().shouldSync());
            // target profile changes and subscription changes
            if (sourcesHolder.length() > 0) {
                sourcesHolder.append(",");
            }
            sourcesHolder.append("profile");
            sourcesHolder.append(",");
            sourcesHolder.append("subscription");
            sourcesHolder.append(",");
            if (!sourcesHolder.toString().contains("family,")) {
                // Always include family
                sourcesHolder.append("family");
                sourcesHolder.append(",");
            }
            sourcesHolder.append("familystatus,");
            sourcesHolder.append("label");

            // MAX_VALUE means no source was queried, for example because every one had local
            // changes; a negative value means a source has no usable end time. Both become 0.
            if (minTimestamp == Long.MAX_VALUE || minTimestamp < 0) {
                minTimestamp = 0;
            }
            final long to = minTimestamp;
            Logger.debugWith(TAG_LOG, () -> getCheckingRemoteChangesMessage(sourcesHolder));

            // With no baseline time, the server is not called and every key already in the map,
            // including the non-source ones, is marked changed. This forces a full refresh.
            if (to == 0) {
                for (String type : changeMap.keySet()) {
                    changeMap.put(type, true);
                }
            } else {
                Vector parameters = new Vector();
                parameters.addElement("from=" + to);
                parameters.addElement("type=" + sourcesHolder);
                if (!mTypes.isEmpty()) {
                    parameters.addElement("origin=" + StringUtil.joinWithComma(mTypes));
                }
                // Parameters are sent as a GET: from and type, plus origin when any media source
                // listed supported types.
                JsonObject jsonObject = sapih.query("profile/changes", "get", parameters, null, null, "GET");

                if (jsonObject != null) {
                    if (jsonObject.has("responsetime")) {
                        // This server time is returned so collectSourcesToRefresh can store it as
                        // the new last-sync end time of the unchanged sources.
                        requestTime = jsonObject.getLong("responsetime");
                    }

                    analytics().trackEvent(Event.USER_ACTIVITY);

                    if (jsonObject.has("data")) {
                        JsonObject data = jsonObject.getJsonObject("data");
                        // Source keys come from every source passed in, not only the queried ones.
                        // A key present in data is marked changed only if its item is a non-null
                        // object, but its presence alone marks quota changed.
                        for (SyncSource syncSource : refreshablePlugins) {
                            for (String key : syncSource.getKeys()) {
                                if (data.has(key)) {
                                    JsonObject item = data.getJsonObject(key);
                                    if (item != null) {
                                        changeMap.put(key, true);
                                    }
                                    changeMap.put("quota", true);
                                }
                            }
                        }
                        if (data.has("label")) {
                            changeMap.put("label", true);
                        }

                        // Only these four change types set flags; entries of any other type are
                        // ignored. A malformed entry throws and falls into the catch below.
                        if (data.has("changes")) {
                            JsonArray changes = data.getJsonArray("changes");
                            for (int i = 0; i < changes.length(); i++) {
                                JsonObject change = changes.getJsonObject(i);
                                if (change.getString("type").equals("profilephoto")) {
                                    changeMap.put("profilephoto", true);
                                } else if (change.getString("type").equals("profile")) {
                                    changeMap.put("profile", true);
                                } else if (change.getString("type").equals("subscription")) {
                                    changeMap.put("subscription", true);
                                } else if (change.getString("type").equals("familystatus")) {
                                    changeMap.put("familystatus", true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the block lands here, including parse errors. An HTTP 500 aborts with
            // NotRecoverableError and leaves the map as it is. Any other failure marks every key
            // changed, so the refresh falls back to syncing everything.
            Logger.errorWithCause(TAG_LOG, () -> getIncrementalChangesErrorMessage(), e);
            if (e instanceof HttpErrorException) {
                HttpErrorException ex = (HttpErrorException) e;
                if (ex.getCode() == 500) {
                    throw new NotRecoverableError();
                }
            }
            for (String key : changeMap.keySet()) {
                changeMap.put(key, true);
            }
        }
        return requestTime;
    }

    /**
     * calculates the percentage ratio between two values.
     */
    private long toPercentage(long numerator, long denominator) {
        // A zero or negative total gives -1. Otherwise the result is rounded, so 3 of 8 gives 37.5
        // and rounds to 38.
        if (denominator <= 0)
            return -1;
        return Math.round(((double) numerator / (double) denominator) * 100d);
    }

    /**
     * Reports account information to analytics.
     */
    private void reportAccountInfo() {
        Controller controller = Controller.getInstance();

        Analytics2 analytics = analytics();

        Configuration configuration = controller.getConfiguration();
        // Unlimited space is reported as -1. It passes through toMegabytes unchanged and also
        // keeps the percentage at -1.
        long totalQuota = configuration.isOldSpaceUnlimited() ? -1 : configuration.getOldSpaceQuota();
        long totalQuota_in_mb = toMegabytes(totalQuota);

        // Report quota usage
        analytics.setAppInfoText(AppInfoKey.ACCOUNT_TOTAL_QUOTA,
                String.valueOf(totalQuota_in_mb));

        long usedQuotaGlobal = configuration.getOldSpaceUsed();
        long usedQuota_in_mb = toMegabytes(usedQuotaGlobal);

        analytics.setAppInfoText(AppInfoKey.ACCOUNT_USED_QUOTA,
                String.valueOf(usedQuota_in_mb));

        long percentageUsed = -1;
        if (totalQuota != -1) {
            percentageUsed = toPercentage(usedQuotaGlobal, totalQuota);
        }
        analytics.setAppInfoText(AppInfoKey.ACCOUNT_USED_PERCENTAGE,
                String.valueOf(percentageUsed));


        // Profile fields are taken from the helper's cached current profile. Subscriber id and
        // phone number are reported only when the customization enables them, and the country only
        // when the active phone has one.
        ProfileData profile = getProfileHelper().getCurrentProfile();
        if (profile != null) {
            // Report the subscriber id
            if (controller.getCustomization().isReportingSubscriberId()) {
                String subscriberid = profile.getUserId();
                if (subscriberid != null) {
                    analytics.setAppInfoText(AppInfoKey.SUBSCRIBERID, subscriberid);
                }
            }

            // Report the phone number
            if (controller.getCustomization().isReportingPhoneNumber()) {
                String phoneNumber = profile.getPhoneNumber();
                if (phoneNumber != null) {
                    analytics.setAppInfoText(AppInfoKey.PHONE_NUMBER, phoneNumber);
                }
            }

            // Report the country
            if (profile.getActivePhone() != null && profile.getActivePhone().getCountryA2() != null) {
                analytics.setAppInfoText(AppInfoKey.COUNTRID, profile.getActivePhone().getCountryA2());
            }
        }
    }

    private boolean sourceInList(SyncSource source, Vector<String> sourceTypes) {
        // True as soon as any one of the source's keys is in the list.
        for (String key : source.getKeys()) {
            if (sourceTypes.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean refreshSources(Vector<String> sourceTypes, int attempts) {
        boolean goAgain = false;
        Logger.info(TAG_LOG, () -> getAttemptMessage(attempts));

        // Code 3 and then code 12 (from postSyncStartedMessage) are posted before any work starts.
        Bus.post(new RefreshMessage(3));

        postSyncStartedMessage();

        Logger.debugWith(TAG_LOG, () -> getStartedMessage(sourceTypes));

        boolean refreshedAffectingLocalData = false;
        boolean familyGotLocked = false;

        for (String sourceType : sourceTypes) {
            // Keys that no active source carries are refreshed here in their own way. Keys that do
            // belong to a source are left for the sync loop below.
            if (!hasSourcesFor(sourceType)) {
                // Refresh is implemented differently
                switch (sourceType) {
                    case "profile":
                        try {
                            getProfileHelper().getProfile();
                            MessageBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                        } catch (Exception e) {
                            // A failed profile fetch skips the key without counting it as a local
                            // data change.
                            continue;
                        }
                        break;
                    case "familystatus": // Invalidate family and get new data locally.
                        // familyGotLocked is true only when resetState moves the family from
                        // unlocked to locked. In that case "family" is appended to the caller's
                        // own vector, so the family source is synced in the loop below.
                        boolean familyWasLocked = FamilyHelper.getInstance().isFamilyLocked();
                        new FamilyHubActionHandler(controller).resetState();
                        boolean familyIsLockedNow = FamilyHelper.getInstance().isFamilyLocked();
                        familyGotLocked = !familyWasLocked && familyIsLockedNow;
                        break;
                    case "subscription":
                        // Plans are refreshed without waiting, and errors are only logged. The
                        // continue means a subscription refresh does not count as a local data
                        // change.
                        subscriptionService.refreshPlans().subscribe(RxUtils.emptyAction, RxUtils.logError);
                        refreshQuota();
                        continue;
                    case "quota":
                        refreshQuota();
                        break;
                    case "profilephoto":
                        AccountPictureUploader accountPictureUploader = new AccountPictureUploader(controller.getConfiguration());
                        try {
                            accountPictureUploader.markProfileChanged();
                            MessageBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                        } catch (Exception e) {
                            Logger.errorWith(TAG_LOG, () -> getPictureErrorMessage(e));
                            continue;
                        }
                        break;
                    // Unknown keys with no matching source are ignored.
                    default:
                        continue;
                }
                // Reached only after a successful profile, familystatus, quota or profilephoto
                // step.
                refreshedAffectingLocalData = true;
            }
        }
        if (refreshedAffectingLocalData) {
            // Code 10 says a non-source refresh may have changed local data; code 11 says none
            // did.
            Bus.post(new RefreshMessage(10));
        } else {
            Bus.post(new RefreshMessage(11));
        }
        if (familyGotLocked) {
            sourceTypes.add("family");
        }

        Enumeration<SyncSource> sourceList = Collections.enumeration(sourceRegistry.getActiveSourceList());

        boolean foldersSynced = false;

        while (sourceList.hasMoreElements()) {
            SyncSource source = sourceList.nextElement();

            if (sourceInList(source, sourceTypes) && source.isActive()) {
                // The folder sync runs at most once, just before the first matching active source.
                // If no source matches, neither the folder sync nor the cancel check runs.
                if (!foldersSynced) {
                    // Sync the folders once, before the first source
                    Bus.post(new RefreshMessage(6));

                    int code = folderSync.sync();
                    if (code == -1) {
                        Logger.info(TAG_LOG, () -> getFoldersFailedMessage());
                        if (folderSync.isConnectionLost()) {
                            Logger.info(TAG_LOG, () -> getFoldersNetworkFailedMessage());
                        }
                        // A folder failure asks for a retry only when the connection was lost on
                        // attempt 0 or 1. Message 8 carries that decision as its flag. Sources are
                        // still synced after a folder failure.
                        final boolean haveToStop = folderSync.isConnectionLost() && isEarlyAttempt(attempts);
                        if (haveToStop) {
                            goAgain = true;
                        }
                        final RefreshMessage msg = new RefreshMessage(8);
                        msg.setFlag(haveToStop);
                        Bus.post(msg);
                    } else {
                        Logger.info(TAG_LOG, () -> getFoldersSucceededMessage());
                        Bus.post(new RefreshMessage(7));
                    }
                    foldersSynced = true;

                }

                // Checked after the folder sync and before each source. Returning here skips the
                // completion message and the label sync.
                if (isCancelled()) {
                    Logger.debugWith(TAG_LOG, () -> getCancellingMessage());
                    // Give up now
                    return false;
                }

                // The OR keeps a retry request from any source, even if later sources succeed.
                goAgain |= refreshSource(source, attempts);
            }
        }

        if (sourceTypes.contains("label")) {
            Controller.getInstance().getControllerState().getSourceManager().sync();
        }

        // Mark refresh as finished
        postCompletedMessage();

        // This only logs. goAgain is returned unchanged, and the attempt cap is enforced when the
        // caller next calls startRefresh.
        if (goAgain && canRetry(attempts)) {
            Logger.info(TAG_LOG, () -> getRetryRequiredMessage());
        } else {
            Logger.info(TAG_LOG, () -> getRetryNotRequiredMessage());
        }

        return goAgain;
    }

    private HashMap<String, Boolean> defaultChangeMap() {
        // These six keys are not tied to a source. They are added as-is in forced mode and used as
        // false defaults in the incremental check.
        HashMap<String, Boolean> changeMap = new HashMap<String, Boolean>();
        changeMap.put("profilephoto", false);
        changeMap.put("profile", false);
        changeMap.put("quota", false);
        changeMap.put("subscription", false);
        changeMap.put("familystatus", false);
        changeMap.put("label", false);
        return changeMap;
    }

    private boolean refreshSource(SyncSource source, int attempts) {
        // Create the sync task
        SyncTask syncTask = new SyncTask(controller.getCustomization(), configuration);
        // Set the source to sync
        syncTask.setSource(source);
        try {
            postSourceStarted(source);
            syncTask.start();
            if (syncTask.hasSyncError()) {
                // A task that was stopped counts as cancelled, so no retry is requested.
                if (syncTask.isStopped()) {
                    Logger.info(TAG_LOG, () -> getCancelledNoRetryMessage());
                    return false;
                }
                SyncException e = syncTask.getSyncError();
                // Only CONN_NOT_FOUND counts as a network issue, and it asks for a retry on
                // attempt 0 or 1. Any other error is recorded as a non-fatal error and never asks
                // for a retry.
                final boolean networkIssue = e.getCode().equals(SyncException.ErrorCode.CONN_NOT_FOUND);
                if (networkIssue) {
                    Logger.info(TAG_LOG, () -> getNetworkFailureMessage(source));
                } else {
                    Logger.info(TAG_LOG, () -> getSyncFailureMessage(source, e));
                    NonFatalError.create("Refresh", null)
                            .recordException(new Exception("Refresh failed due to: " + e.getLocalizedMessage() + ", code=" + e.getCode(), e));
                }
                return networkIssue && isEarlyAttempt(attempts);
            }
            // After a clean sync, a retry is still requested while the event listener reports
            // pending changes for the source's keys.
            final boolean hasChanges = hasPendingLocalChanges(source);
            if (hasChanges) {
                Logger.info(TAG_LOG, () -> getRetryRemoteImportMessage(source));
            }
            return hasChanges;
        } finally {
            // Runs even if start throws, and reports success only when the task recorded no sync
            // error. The exception itself still reaches startRefresh.
            postSourceResult(source, !syncTask.hasSyncError());
        }
    }

    private boolean hasSourcesFor(String sourceType) {
        // If we have instances of the source types needing refresh, no non-source refresh operation
        // should be performed.
        return !getSourcesContaining(sourceType).isEmpty();
    }

    private Vector<SyncSource> getSourcesContaining(String sourceType) {
        // Scans the active source list on each call, so hasSourcesFor and the timestamp update
        // each cost one pass over the sources.
        Vector<SyncSource> foundSources = new Vector();
        Enumeration<SyncSource> sourceList = Collections.enumeration(sourceRegistry.getActiveSourceList());
        while (sourceList.hasMoreElements()) {
            SyncSource source = sourceList.nextElement();
            if (source.getKeys().contains(sourceType)) {
                foundSources.add(source);
            }
        }
        return foundSources;
    }

    private boolean anySourceHasChanges(final List<SyncSource> sources) {
        // Figure out if any of the sources should be synced
        boolean someHasChanges = false;
        for (SyncSource source : sources) {
            // Stops at the first source the event listener reports as changed.
            if (hasPendingLocalChanges(source)) {
                someHasChanges = true;
                break;
            }
        }
        return someHasChanges;
    }

    private boolean hasPendingLocalChanges(SyncSource source) {
        return controller.getEventListener().hasAnyChange(source.getKeys());
    }

    private boolean isEarlyAttempt(int attempt) {
        // True only for attempts 0 and 1; later attempts get no retry for network failures.
        return attempt < 2;
    }

    protected void syncFolders() {
        // Update GCM token if need
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Only the GCM token is handled here. A blank token triggers registration, and otherwise
        // nothing is done.
        String token = configuration.getGoogleCloudMessagingToken();
        if (StringUtil.isBlank(token)) {
            Logger.info(TAG_LOG, () -> getMissingGcmTokenMessage());
            GcmController.register();
        } else {
            Logger.info(TAG_LOG, () -> getHaveGcmTokenMessage());
        }
    }

    public Vector<String> collectSourcesToRefresh(boolean forceRefresh, List<SyncSource> sources, boolean updateTimestamps) {
        Vector<String> sourcesTypes;
        // Forcing skips the server query and leaves timestamps untouched. The result is every
        // source key followed by the six default keys.
        if (forceRefresh) {
            sourcesTypes = new Vector<>();
            for (SyncSource source : sources) {
                sourcesTypes.addAll(source.getKeys());
            }
            // Add additional data
            for (Map.Entry<String, Boolean> change : defaultChangeMap().entrySet()) {
                sourcesTypes.add(change.getKey());
            }
            return sourcesTypes;
        } else {
            // Get sourcesTypes that need refresh
            LinkedHashMap<String, Boolean> changesHolder = new LinkedHashMap();

            for (SyncSource syncSource : sources) {
                for (String key : syncSource.getKeys()) {
                    changesHolder.put(key, false);
                }
            }
            changesHolder.putAll(defaultChangeMap());

            Logger.debugWith(TAG_LOG, () -> getQuickSyncCheckMessage());

            long requestTime = -1;
            sourcesTypes = new Vector<>();
            try {
                requestTime = collectRemoteChanges(sources, changesHolder);

                // request succeeded.
                for (Map.Entry<String, Boolean> entry : changesHolder.entrySet()) {
                    String key = entry.getKey();
                    // Changed keys are synced. Unchanged keys that belong to active sources get
                    // the server response time as their last-sync end time. With responsetime
                    // 5000, the next query uses from=5000; if the server sent none, -1 is stored,
                    // and the next check treats it as 0 and refreshes everything.
                    if (entry.getValue().booleanValue()) {
                        sourcesTypes.add(key);
                    } else {
                        if (hasSourcesFor(key) && updateTimestamps) {
                            // We got information from the server for this source, we won't need deep sync for it.
                            // Update timestamp!
                            for (SyncSource source : getSourcesContaining(key)) {
                                if (source != null) {
                                    source.getConfig().setLastSyncEndTime(requestTime);
                                    source.getConfig().save();
                                }
                            }
                        }
                    }
                }
            } catch (NotRecoverableError error) {
                // On an HTTP 500 the list stays empty and no timestamps are saved.
                Logger.errorWith(TAG_LOG, () -> getNotRecoverableMessage());
            }
        }
        Logger.debugWith(TAG_LOG, () -> getDeepSyncCountMessage(sourcesTypes));

        return sourcesTypes;
    }


    /**
     * This method is run at the end of a refresh cycle. It passes account information
     * to the analytics module and runs the post-refresh tasks.
     */
    public void finishRefresh() {
        Logger.debugWith(TAG_LOG, () -> getOnPostSyncRequestMessage());

        // After a refresh:
        // 1. Update the GCM token if needed
        // 2. Report account info
        // 3. Run post-refresh tasks
        syncFolders();
        reportAccountInfo();
        runPostRefreshTasks();
    }

    /**
     * Starts a refresh request for the indicated source list.
     *
     * @return true if another refresh attempt is required
     */
    public boolean startRefresh(boolean forceSync, int attempts, List<SyncSource> sources) {
        boolean retryRequired = false;
        boolean result = false;

        Logger.info(TAG_LOG, () -> getReceivedRefreshMessage());

        // These guards return false before the try block, so finishRefresh does not run for them.
        if (sources == null) {
            Logger.errorWith(TAG_LOG, () -> getNullListMessage());
            return result;
        }

        if (isRunning()) {
            Logger.info(TAG_LOG, () -> getAlreadyRunningMessage());
            return result;
        }
        Controller controller = Controller.getInstance();

        if (controller.getConfiguration().isCredCheckPending()) {
            Logger.info(TAG_LOG, () -> getNotLoggedInMessage());
            return result;
        }

        if (!canRetry(attempts)) {
            Logger.info(TAG_LOG, () -> getMaxAttemptsMessage());
            return result;
        }

        try {
            // Collect sources to be synced and optionally post remote request.
            Vector<String> sourcesToRefresh = collectSourcesToRefresh(forceSync, sources, true);

            if (sourcesToRefresh.isEmpty()) {
                Logger.info(TAG_LOG, () -> getNoDeepSyncChangesMessage());
                // Nothing to sync, yet the event listener may still report changes for a source. A
                // retry is then requested while attempts remain. runningState is never set on this
                // path and no code 4 is posted.
                boolean someHasChanges = anySourceHasChanges(sources);
                if (someHasChanges) {
                    Logger.info(TAG_LOG, () -> getRemoteImportInProgressMessage());
                }
                if (someHasChanges && canRetry(attempts)) {
                    retryRequired = true;
                    Logger.info(TAG_LOG, () -> getRetryRequiredAfterNoChangesMessage());
                } else {
                    Logger.info(TAG_LOG, () -> getRetryNotRequiredAfterNoChangesMessage());
                }
                return retryRequired;
            } else {
                Logger.info(TAG_LOG, () -> getDeepSyncChangesCountMessage(sourcesToRefresh));
                try {
                    // Running is marked and any earlier cancel is cleared just before the sync. If
                    // it throws, the same reset and an ended message with false run before
                    // rethrowing, and finishRefresh still runs.
                    runningState.accept(true);
                    cancelRequested = false;
                    result = refreshSources(sourcesToRefresh, attempts);
                } catch (Throwable t) {
                    runningState.accept(false);
                    cancelRequested = false;
                    refreshEnded(false);
                    throw t;
                }
                runningState.accept(false);
                cancelRequested = false;
                // The ended message's flag carries refreshSources' retry result.
                refreshEnded(result);
            }
        } finally {
            finishRefresh();
        }
        return result;
    }

    protected SapiHandler createSapiHandler() {
        // Protected so the server handler can be replaced, for example by a stub.
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    protected void refreshEnded(boolean hasData) {
        Logger.debugWith(TAG_LOG, () -> getRefreshEndedMessage());
        // Code 4 marks the end of a refresh that actually ran refreshSources.
        RefreshMessage refreshMessage = new RefreshMessage(4);
        refreshMessage.setFlag(hasData);
        MessageBus.getInstance().post(refreshMessage);
    }

    /**
     * Fetch account quota from source and compare with current.
     * Notify if it has changed.
     */
    private void refreshQuota() {
        // The local quota is captured before subscribing. Each emitted quota is compared with this
        // snapshot, so every emission that differs posts a profile update.
        AccountQuota currentQuota = quotaSource.getLocalQuota();
        quotaSource.observeQuota().subscribe(
                data -> notifyIfQuotaChanged(currentQuota, data),
                RxUtils.logError);
    }

    private static void notifyIfQuotaChanged(AccountQuota currentQuota, AccountQuota newQuota) throws Throwable {
        // Relies on AccountQuota.equals; a null snapshot would throw here inside the subscriber.
        if (!currentQuota.equals(newQuota)) {
            MessageBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
        }
    }

    protected Analytics2 analytics() {
        // Protected accessor so the shared analytics monitor can be replaced.
        return AnalyticsManager.monitor;
    }

    protected ProfileHelper getProfileHelper() {
        return controller.getProfileHelper();
    }

    private void postSyncStartedMessage() {
        Bus.post(new RefreshMessage(12));
    }

    public Observable<Boolean> runningObservable() {
        // Exposes the relay only as an Observable, so outside code can watch the state but not
        // change it.
        return runningState;
    }

    public boolean isCancelled() {
        return this.cancelRequested;
    }

    public boolean isRunning() {
        // Never null, because the relay starts with false and only receives booleans.
        return runningState.getValue();
    }
}
