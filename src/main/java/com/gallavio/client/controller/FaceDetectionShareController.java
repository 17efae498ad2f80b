/*
 * Drives the actions of a preview screen for one media item, given by itemId in a SyncSource:
 * sharing it, opening the secure link screen, relaying network operation events and running face
 * detection on a picture. Face detection picks a readable URI for the item. It loads that URI
 * through PlatformLocator.loadThumbnail on the io scheduler and handles the emitted integer on the
 * main thread. The view's tooltip is shown once per item id, tracked in the controller's face
 * tooltip id collection. startObserving must run before stopObserving or getOperationEvents,
 * because both use the observer it creates.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.share.intent.impl.ShareToTvHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;

import options.LabelOptions;
import app.mediametadata.MediaMetadataUtils;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.share.ShareBuilder;
import app.plugins.SyncSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import previewer.ChangeItem;

public class FaceDetectionShareController {
    private final Long itemId;
    private final SyncSource sourceRepository;
    private final ChangeItem view;
    /**
     * Null until startObserving runs, so stopObserving and getOperationEvents throw
     * NullPointerException if called earlier.
     */
    private NetworkOperationObserver operationObserver;
    /**
     * Only flipped by toggleTooltipShown and read by isTooltipShown; the face detection path never
     * changes it.
     */
    private boolean tooltipShown;
    private final Controller controller;
    private final Activity activity;

    public FaceDetectionShareController(Activity activity, ChangeItem view, SyncSource sourceRepository, Long itemId) {
        this.itemId = itemId;
        this.sourceRepository = sourceRepository;
        this.controller = Controller.getInstance();
        this.view = view;
        this.activity = activity;
    }

    public void startObserving() {
        // A new observer for this item and repository is built on each call and replaces the
        // field.
        operationObserver = new NetworkOperationObserver(itemId, sourceRepository);
        operationObserver.start();
    }

    public void stopObserving() {
        operationObserver.stop();
    }

    protected Long getItemId() {
        return itemId;
    }

    public void detectFaces() {
        startFaceDetection();
    }

    public void toggleTooltipShown() {
        tooltipShown = !tooltipShown;
    }

    public boolean isTooltipShown() {
        return tooltipShown;
    }

    public void openSecureLink() {
        final Bundle args = new Bundle();
        String guid = MediaMetadataUtils.getGuid(getMediaItem());
        // A blank guid means the item has no remote id, so a quantity-1 message is shown and no
        // screen opens.
        if (StringUtil.isBlank(guid)) {
            controller.connectionProvider.showMessage(controller.storage.getQuantityString("native_share_local_only_items", 1));
            return;
        }

        // The guid must be a decimal number; Long.parseLong throws NumberFormatException
        // otherwise.
        args.putLongArray("EXTRA_REMOTE_IDS", new long[]{Long.parseLong(guid)});
        args.putBoolean("EXTRA_EDIT_MODE", false);

        controller.getConnectionProvider().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, args);
    }

    public void shareItemFrom(BaseScreen view) {
        // The BaseScreen is cast to Context, so the screen passed in must also be a Context or a
        // ClassCastException is thrown.
        ShareBuilder.create((Context) view, controller)
                .withItems(Collections.singletonList(itemId), sourceRepository)
                .subscribe();
    }

    public void sendToShareTarget(LabelOptions shareTarget) {
        ShareToTvHandler.createForItems(
                controller.getConnectionProvider(),
                controller.getStorage(),
                shareTarget,
                Collections.singletonList(itemId),
                sourceRepository,
                null
        ).showShareScreen();
    }

    public void shareItem() {
        // Unlike shareItemFrom, this uses the Activity given at construction and
        // withItemsAndTarget.
        ShareBuilder.create(activity, controller)
                .withItemsAndTarget(Collections.singletonList(itemId), sourceRepository)
                .subscribe();
    }

    public Observable<NetworkOperationObserver.NetworkOperationEvent> getOperationEvents() {
        return operationObserver.getEvents();
    }

    protected SyncSource getSourceRepository() {
        return sourceRepository;
    }

    public Record getMediaItem() {
        // Looks the record up in the repository's table on every call; nothing is cached.
        return MediaMetadataUtils.findItemByKey(itemId, sourceRepository.getTable());
    }

    /**
     * Declared to throw Throwable so it can be called from the RxJava Consumer lambda; the Integer
     * is unboxed to int when passed on.
     */
    private void onFaceDetectionResult(final Long id, final Integer integer) throws Throwable {
        showFaceTooltipIfNeeded(id, integer);
    }

    /**
     * Static, so it is shared by every instance: starting detection in any controller disposes a
     * detection still running for another, and only the latest request delivers a result.
     */
    private static Disposable faceDetectionSubscription;

    protected void startFaceDetection() {
        Logger.debugWith("SourceHolderFragmentController", FaceDetectionShareController::faceDetectionLogMessage);
        if (!controller.getCustomization().isFaceDetectionInPicturePreviewEnabled()) {
            return;
        }
        if (sourceRepository == null) {
            return;
        }
        if (view == null) {
            return;
        }
        // The tooltip is hidden before the record and media type checks, so a tooltip left from an
        // earlier item goes away even when no detection runs for this one.
        view.hideFaceDetectedTooltip();

        final Record item = MediaMetadataUtils.findItemByKey(itemId, sourceRepository.getTable());
        if (item == null) {
            return;
        }
        // Only records whose media type is "picture" are checked; any other type, or a null type,
        // returns here.
        if (!"picture".equals(MediaMetadataUtils.getMediaType(item))) {
            return;
        }
        Uri uri = resolvePreviewUri(item);
        // A null URI means no content URI or local file could be read, so detection is skipped.
        if (uri == null) {
            return;
        }

        if (faceDetectionSubscription != null) {
            faceDetectionSubscription.dispose();
        }
        // The record's own key is captured so the result handler can compare it with itemId when
        // the result arrives.
        final Long id = (Long) item.getKey();
        // Loading runs on the io scheduler and the result is handled on the Android main thread,
        // where the view's tooltip methods are called; errors go to RxUtils.logError.
        faceDetectionSubscription = PlatformLocator.loadThumbnail(uri, NonFatalError.create("Preview Fragment", "Face detection for share"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> onFaceDetectionResult(id, integer), RxUtils.logError);

    }

    /**
     * Returns a URI for the item: its content URI on API 29 and later if it can be opened,
     * otherwise the first existing local file among the item, preview and thumbnail paths.
     */
    private Uri resolvePreviewUri(Record item) {
        // Access through the item's URI on Android 10 and later
        if (Build.VERSION.SDK_INT >= 29) {
            String uriPath = MediaMetadataUtils.getItemUri(item);
            // Readability is checked first, so a content URI that cannot be opened falls through
            // to the file paths below.
            if (StringUtil.isNotBlank(uriPath) && Controller.getInstance().messageHelper.isContentUriReadable(uriPath)) {
                return Uri.parse(uriPath);
            }
        }

        String itemPath = MediaMetadataUtils.getItemPath(item);
        if (StringUtil.isNotBlank(itemPath)) {
            // Each path is used only when it is non-blank and the file exists; the order prefers
            // the item file, then the preview, then the thumbnail.
            File itemFile = new File(itemPath);
            if (itemFile.exists()) {
                return Uri.fromFile(itemFile);
            }
        }

        String previewPath = MediaMetadataUtils.getPreviewPath(item);
        if (StringUtil.isNotBlank(previewPath)) {
            File previewFile = new File(previewPath);
            if (previewFile.exists()) {
                return Uri.fromFile(previewFile);
            }
        }

        String thumbnailPath = MediaMetadataUtils.getThumbnailPath(item);
        if (StringUtil.isNotBlank(thumbnailPath)) {
            File thumbnailFile = new File(thumbnailPath);
            if (thumbnailFile.exists()) {
                return Uri.fromFile(thumbnailFile);
            }
        }

        return null;
    }

    private static String faceDetectionLogMessage() {
        return "start face detection task";
    }

    /**
     * All three conditions are checked when the result arrives, including the customization flag
     * already checked at start. Example: with a minimal face number of 1 and a result of 2, cloud
     * enabled and the id not yet recorded, the id is added and the tooltip shown; a later result
     * for the same id finds it recorded and shows nothing.
     */
    private void showFaceTooltipIfNeeded(Long id, int integer) {
        FeatureFlags featureFlags = PlatformLocator.getFeatures();

        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();

        if (integer >= customization.getFaceDetectionMinimalFaceNumber() && customization.isFaceDetectionInPicturePreviewEnabled() && featureFlags.isCloudEnabled()) {
            if (id.equals(itemId) && !controller.getFaceTooltipItemIds().contains(id)) {
                controller.getFaceTooltipItemIds().add(id);
                view.showFaceDetectedTooltip();
            }
        }
    }
}
