package com.gallavio.client.ui;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Storage;
import com.gallavio.util.StringUtil;

import transfer.ForcedUploadStore;
import transfer.TransferControlStore;

import app.download.DownloadTransferControl;
import app.download.PendingDownload;
import app.download.PendingDownloadStore;
import app.mediametadata.MediaMetadataUtils;
import app.network2.NetworkStatusObserver;
import app.plugins.SyncSource;

import com.gallavio.dal.ForcedDownloadStore;

import app.network2.NetworkConstraintSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the single info bar state for an item on the open item screen. Checks run in a fixed
 * priority order, and the first match wins.
 */
public class OpenItemStateResolver {
    /**
     * Maps each state to a localization key. DEFAULT_STATE has no entry, so getInfoBarText gives
     * null for it.
     */
    private static final Map<OpenItemScreen.OpenItemState, String> STATE_MESSAGES = new HashMap<>();

    static {
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOADING, "open_item_infobar_uploading");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.VALIDATING, "open_item_infobar_validating");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.SAVING, "open_item_infobar_saving");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD, "open_item_infobar_notuploaded_pendingwifi");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingwifi");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD, "open_item_infobar_notuploaded_pendingnetwork");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD, "open_item_infobar_notdownloaded_pendingnetwork");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOAD_PAUSED, "open_item_infobar_notuploaded_paused");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED, "open_item_infobar_notdownloaded_paused");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.UPLOAD_PAUSED_BATTERY, "open_item_infobar_notuploaded_pausedbattery");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED_BATTERY, "open_item_infobar_notdownloaded_pausedbattery");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE, "open_item_infobar_quota_exceeded");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED, "open_item_infobar_quota_exceeded_subscriptions_enabled");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.REMOTE_ITEM, "open_item_infobar_not_saved_on_device");
        STATE_MESSAGES.put(OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE, "open_item_infobar_oversize");
    }

    private final Controller controller;
    private final SyncSource item;
    private final PendingUploadRepository uploadManager;
    private final PendingDownloadStore downloadManager;
    private final NetworkStatusObserver networkStatusProvider;
    private final NetworkConstraintSource networkConstraintProvider;
    private final TransferControlStore uploadStatusProvider;
    private final DownloadTransferControl downloadStatusProvider;
    private final ForcedUploadStore transferState;
    private final ForcedDownloadStore saveState;
    private final BatteryLevelControllerI batteryController;

    public OpenItemStateResolver(Controller controller, SyncSource item,
                                 PendingUploadRepository uploadManager,
                                 PendingDownloadStore downloadManager,
                                 NetworkStatusObserver networkStatusProvider,
                                 NetworkConstraintSource networkConstraintProvider,
                                 TransferControlStore uploadStatusProvider,
                                 DownloadTransferControl downloadStatusProvider,
                                 ForcedUploadStore transferState,
                                 ForcedDownloadStore saveState,
                                 BatteryLevelControllerI batteryController) {
        this.controller = controller;
        this.item = item;
        this.uploadManager = uploadManager;
        this.downloadManager = downloadManager;
        this.networkStatusProvider = networkStatusProvider;
        this.networkConstraintProvider = networkConstraintProvider;
        this.uploadStatusProvider = uploadStatusProvider;
        this.downloadStatusProvider = downloadStatusProvider;
        this.transferState = transferState;
        this.saveState = saveState;
        this.batteryController = batteryController;
    }

    /**
     * Order matters: a user pause is reported first, and a forced download shows SAVING before the
     * battery check. A forced download is therefore never shown as paused for battery.
     */
    private OpenItemScreen.OpenItemState resolveDefaultDownloadState() {
        TransferControlStatus transferStatus = downloadStatusProvider.getStatus();
        if (TransferControlStatus.Paused.equals(transferStatus)) {
            return OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED;
        }
        if (saveState.getForcedDownload()) {
            return OpenItemScreen.OpenItemState.SAVING;
        }
        BatteryLevelControllerI.BatteryStatus status = batteryController.getBatteryStatus();
        if (BatteryLevelControllerI.BatteryStatus.LOW.equals(status)) {
            return OpenItemScreen.OpenItemState.DOWNLOAD_PAUSED_BATTERY;
        }
        return OpenItemScreen.OpenItemState.SAVING;
    }

    /**
     * Same priority as downloads, except the validating check sits between the pause check and the
     * forced upload check.
     */
    private OpenItemScreen.OpenItemState resolveDefaultUploadState(final Record record) {
        TransferControlStatus transferStatus = uploadStatusProvider.getStatus();
        if (TransferControlStatus.Paused.equals(transferStatus)) {
            return OpenItemScreen.OpenItemState.UPLOAD_PAUSED;
        }

        // Validation wins over a forced upload and low battery, but not over a user pause.
        if (MediaMetadataUtils.isUploadStatusFourOrEight(record)) {
            return OpenItemScreen.OpenItemState.VALIDATING;
        }
        if (transferState.isForcedUpload()) {
            return OpenItemScreen.OpenItemState.UPLOADING;
        }
        BatteryLevelControllerI.BatteryStatus status = batteryController.getBatteryStatus();
        if (BatteryLevelControllerI.BatteryStatus.LOW.equals(status)) {
            return OpenItemScreen.OpenItemState.UPLOAD_PAUSED_BATTERY;
        }
        return OpenItemScreen.OpenItemState.UPLOADING;
    }

    /**
     * A null record counts as within the limit. The limit is read from the Controller singleton,
     * not from the controller given to the constructor.
     */
    private boolean isOverMaxSize(Record item) {
        if (item == null) {
            return false;
        }
        long maxSize = Controller.getInstance().getCustomization()
                .getMaxFileSizeForLocalItems();
        Long itemSize = MediaMetadataUtils.getSize(item);
        // Strict comparison: an item exactly at the maximum size is not oversize.
        if (itemSize > maxSize) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Returns null when there is no download store or no pending download for this record in this
     * source. That lets resolveState fall through to the next check.
     */
    protected OpenItemScreen.OpenItemState resolveDownloadState(final Record record) {
        PendingDownloadStore downloadManager = this.downloadManager;
        if (downloadManager == null) {
            return null;
        }

        // The record id must be a Long, or the cast throws ClassCastException.
        PendingDownload pendingDownload = downloadManager.find((Long) record.getId(), item.getId());
        if (pendingDownload == null) {
            return null;
        }

        NetworkConstraint constraint = networkConstraintProvider.getConstraint();
        NetworkStatus networkStatus = networkStatusProvider.getStatus();

        // Having no network outranks every other download state.
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_DOWNLOAD;
        } else if (networkStatus == NetworkStatus.CONNECTED_3G && pendingDownload.isForced() == false) {
            if (constraint == NetworkConstraint.WIFI_ONLY) {
                return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
            } else if (constraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                if (pendingDownload.isLargeItem()) {
                    return OpenItemScreen.OpenItemState.NEED_WIFI_TO_DOWNLOAD;
                } else {
                    return resolveDefaultDownloadState();
                }
            } else {
                return resolveDefaultDownloadState();
            }
        } else {
            return resolveDefaultDownloadState();
        }
    }

    /**
     * Returns null when there is no upload repository or no pending upload for this record, so
     * resolveState can move on.
     */
    protected OpenItemScreen.OpenItemState resolveUploadState(final Record record) {
        PendingUploadRepository uploadManager = this.uploadManager;
        if (uploadManager == null) {
            return null;
        }

        PendingUpload pendingUpload = uploadManager.find((Long) record.getId(), item.getId());
        if (pendingUpload == null) {
            return null;
        }

        NetworkConstraint constraint = networkConstraintProvider.getConstraint();
        NetworkStatus networkStatus = networkStatusProvider.getStatus();

        // Having no network is checked before the quota states, so an offline item never shows the
        // quota message.
        if (networkStatus == NetworkStatus.DISCONNECTED) {
            return OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD;
        } else if (uploadManager.hasPending()) {
            if (controller.getConfiguration().isSubscriptionsEnabled() && controller.getCustomization()
                    .isSubscriptionPurchaseEnabled()) {
                return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED;
            } else {
                return OpenItemScreen.OpenItemState.NOT_ENOUGH_SPACE;
            }
        } else if (networkStatus == NetworkStatus.CONNECTED_3G && !pendingUpload.isForced()) {
            if (constraint == NetworkConstraint.WIFI_ONLY) {
                return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
            } else if (constraint == NetworkConstraint.WIFI_ONLY_LARGE_ITEMS) {
                if (pendingUpload.isLargeItem()) {
                    return OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD;
                } else {
                    return resolveDefaultUploadState(record);
                }
            } else {
                return resolveDefaultUploadState(record);
            }
        } else {
            return resolveDefaultUploadState(record);
        }
    }

    /**
     * Priority: a pending download, then oversize, then a pending upload, then local or remote. A
     * null record gives DEFAULT_STATE.
     */
    public OpenItemScreen.OpenItemState resolveState(Record record) {
        if (record == null) {
            return OpenItemScreen.OpenItemState.DEFAULT_STATE;
        }

        OpenItemScreen.OpenItemState result;
        // A pending download hides the oversize state and any upload state.
        result = resolveDownloadState(record);
        if (result != null) {
            return result;
        }
        // Oversize is checked only after pending downloads, so a downloading item never shows it.
        if (isOverMaxSize(record)) {
            return OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE;
        }

        result = resolveUploadState(record);
        if (result != null) {
            return result;
        }

        String itemPath = record.getString(record.getFieldIndex("item_path"));
        String itemURI = record.getString(record.getFieldIndex("item_uri"));

        Storage fileManager = controller.getMessageHelper();
        if (fileManager.isMediaFile(itemPath) || fileManager.deleteFile(itemURI)) {
            if (isOverMaxSize(record)) {
                return OpenItemScreen.OpenItemState.ITEMOVERMAXSIZE;
            }
            return OpenItemScreen.OpenItemState.DEFAULT_STATE;
        } else {
            return OpenItemScreen.OpenItemState.REMOTE_ITEM;
        }
    }

    /**
     * Returns null for states without a key, e.g. DEFAULT_STATE, and the caller must handle that.
     */
    public String getInfoBarText(OpenItemScreen.OpenItemState state) {
        String infoBarKey = STATE_MESSAGES.get(state);
        if (StringUtil.isNotBlank(infoBarKey)) {
            return controller.getStorage().getString(infoBarKey);
        }
        return null;
    }
}
