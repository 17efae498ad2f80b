/*
 * Hosts a photo collage editor that an outside caller launches with a collage of media items, and
 * always ends by handing a result back to that caller. onCreate checks permissions, free storage
 * and SDK readiness, acquires shared services and then startApplication and initUI, which post the
 * launch intent to handleIncomingIntent. That intent is validated and its media converted into a
 * Selection that opens the editor. The editor's completion, an early failure or back press all end
 * in sendResultToCallerAndFinish, and setResultOnce keeps the first result. Per-cell photo edits
 * go out through editCellPhoto and return through onActivityResult.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.media4.DateFormatCache;
import app.media4.DeviceManager;
import app.media4.DisplayUtils;
import app.media4.ErrorMessages;
import app.media4.NetworkMonitor;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.AppConfigHolder;
import app.media4.MediaScanController;
import app.media4.PhotoEditorIntentFactory;
import app.media4.PlaceholderBitmaps;
import app.media4.RtLog2;
import app.media4.ShareController;
import app.media4.SignatureCache;
import app.media4.StickerCatalog;
import app.media4.StoryPlayerSession;
import app.media4.ToastNotifier;
import app.media4.TransferManager;
import app.media4.TransferNotifier;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class PhotoCollageActivity extends AppCompatActivity
        implements ViewTreeObserver.OnGlobalLayoutListener, NotificationHandler, PermissionRequestManager.TargetActivityProvider, StoryPlayerSession.ResultCallback {

    /**
     * Set only on the low-storage exit in onCreate, which returns before MediaLibrary,
     * NetworkMonitor and the other shared services are acquired; onDestroy reads it to skip
     * releasing them and then clears it.
     */
    private boolean finishing;
    /**
     * Becomes true on the first setResultOnce call, so later results are ignored and onDestroy
     * only supplies a RESULT_CANCELED fallback when nothing was set.
     */
    private boolean resultSet;
    /**
     * Orientation requested before onCreate forces portrait; onDestroy puts it back.
     */
    private int originalOrientation;
    private PermissionRequestManager permissionChecker;

    private String sourceName;
    private String sourceCategory;

    private View contentView;
    private RelativeLayout rootLayout;

    /**
     * Holds a non-PICK intent delivered by onNewIntent until onRestart or onResume runs, whichever
     * comes first; each clears it before handling, so the intent is handled once.
     */
    private Intent pendingIntent;
    /**
     * Boxed so null means no layout has been measured yet, which makes the first onGlobalLayout
     * always post a visibility notification.
     */
    private Boolean keyboardVisible;
    /**
     * Last orientation seen, compared in onConfigurationChanged so a notification is posted only
     * when it actually changes.
     */
    private int orientation;
    /**
     * Reused on every global layout pass rather than allocated each time.
     */
    private Rect visibleFrame;

    private Handler startHandler;
    private Handler delayHandler;

    /**
     * Assigned when the collage editor opens in loadStoryMedia; onActivityResult uses it to swap
     * in an edited cell photo.
     */
    private CollageEditorController photoEditor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        RtLog2.debug("RP-Application", "onCreate: " + this);
        RtLog2.debug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);
        if (ApplicationState.getInstance().getApplication() == null) {
            ApplicationState.getInstance().setApplication(getApplication());
        }

        originalOrientation = getRequestedOrientation();
        permissionChecker = new PermissionRequestManager(this);

        NotificationCenter.acquire();

        ApplicationState.getInstance().setActivity(this);
        ApplicationState.getInstance().setPermissionManager(permissionChecker);

        super.onCreate(null);

        PlaceholderBitmaps.loadBitmaps(this);

        Intent intent = null;
        if (hasMissingPermissions()) {
            finishWithPermissionsMissing();
            return;
        } else {
            intent = getIntent();
            StoryPlayerSession.getInstance().handleLaunchIntent(intent, this);
        }

        // refuse to run if less than 500 KB are available
        if (Environment.getDataDirectory().getUsableSpace() < 500l * 1024l) {
            Toast.makeText(this, StringIds.lowStorageMessage, Toast.LENGTH_LONG).show();
            finishing = true;
            ApplicationState.getInstance().finishActivity();
            return;
        }

        if (!RealTimesSDK.isInitialized()) {
            finishWithResultCode(0);
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);

        visibleFrame = new Rect();

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        orientation = config.orientation;
        DateFormatCache.getInstance().configure(config.locale);
        GenericMediaTileView.initResources(resources, resources.getDisplayMetrics());

        setContentView(LayoutIds.photoCollageActivity);

        rootLayout = findViewById(ResourceIds.rootLayout);

        ShareController.init(this);

        EventTracker.acquire(this);
        ToastNotifier.getInstance();

        // A downgrade exception means the stored library is newer than this code can read; the
        // dialog's completion finishes the activity, and the return skips every later service
        // acquisition.
        try {
            MediaLibrary.acquire(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            // display dialog indicating app needs to be upgraded
            OptionDialogController.showFromResources(StringIds.storeDowngradeTitle, StringIds.storeDowngradeMessage, StringIds.storeDowngradeButton, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                    finish();
                }
            });
            return;
        }

        NetworkMonitor.acquire(this);
        MediaScanner.acquire(this);
        DeviceManager.acquire(this);
        // force portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // continue below to start the application
        startApplication(savedInstanceState);
    }

    private boolean hasMissingPermissions() {

        final List<String> deniedPermissions = new ArrayList<>();
        for (String permission : MinimumPermissionsValidationActivity.COLLAGE_PERMISSIONS) {
            if (permissionChecker.isPermissionDenied(permission)) {
                deniedPermissions.add(permission);
            }
        }
        return !deniedPermissions.isEmpty();
    }

    /**
     * Order matters: the image cache is cleared before use, the signature cache gets its directory
     * before its version is read, and "app.started" is posted only after the transfer manager and
     * scan registration are set up, just before the UI starts.
     */
    private void startApplication(Bundle savedInstanceState) {

        ImageManager.acquire(this);
        ImageManager.getInstance().clearCache();

        TransferManager.acquire(this);

        startEventTracking();

        File cacheDirectory = AppConfigHolder.getInstance().getCacheDirectory(this, true);
        if (cacheDirectory != null) {
            SignatureCache.getInstance().setDirectory(cacheDirectory);
        }
        // Any cache written with a version below 8 is cleared along with the media flags, and the
        // version is then stamped as 8, so the purge happens once per older cache.
        if (SignatureCache.getInstance().getCacheVersion() < 8) {
            RtLog2.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");
            SignatureCache.getInstance().clear();
            DisplayUtils.purgeMediaFlags();
        }
        SignatureCache.getInstance().setCacheVersion(8);

        AssetCacheManager.acquire(this);

        DeviceManager.getInstance().setDiscovering(true);

        MediaScanController.getInstance().registerForScanEvents();

        TransferManager.getInstance().initialize();

        NotificationCenter.getInstance().postNotification("app.started", null, this);

        initUI();
    }

    /**
     * Handling is posted to the main looper instead of run inline, so it happens after onCreate
     * returns even though handling may finish the activity.
     */
    private void initUI() {
        RtLog2.debug("RP-Application", "onCreate - initUI");

        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        });

        RtLog2.debug("RP-Application", "onCreate - initUI done");
    }

    @Override
    protected void onResume() {
        super.onResume();
        RtLog2.debug("RP-Application", "onResume");

        // Permissions are checked again on every resume because they can be revoked while the
        // activity is in the background.
        if (hasMissingPermissions()) {
            finishWithPermissionsMissing();
        } else {
            if (pendingIntent != null) {
                Intent intent = pendingIntent;
                pendingIntent = null;
                handleIntent(intent);
            }

            resetAnalyticsSource();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("android.intent.action.PICK".equals(intent.getAction())) {
            handleIncomingIntent(intent);
            return;
        }

        pendingIntent = intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 256) {
            handleEditorResult(resultCode, data);
        } else if (requestCode == 555) {
            ApplicationState.getInstance().setActivity(this);
            if (resultCode == Activity.RESULT_OK) {
                int editorResultCode = data.getIntExtra("resultCode", -1);
                String cellId = data.getStringExtra("PhotoEditResult");
                if (editorResultCode == Activity.RESULT_OK && DisplayUtils.isNotEmpty(cellId)) {
                    Bundle bundle = data.getBundleExtra("PhotoEditorBundle");
                    String cellUri = bundle.getString("params_image_uri");
                    photoEditor.replaceCellByUri(cellId, cellUri);
                } else if (editorResultCode >= 1) {
                    Toast.makeText(this, StringIds.photoEditError, Toast.LENGTH_LONG).show();
                    RtLog2.error("RP-Collage", "Error editing photo. Result code=" + editorResultCode);
                } else {
                    RtLog2.verbose("RP-Collage", "Editing photo collage item canceled");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (permissionChecker != null) {
            permissionChecker.dispatchPermissionResult(requestCode, permissions, grantResults);
        }
    }

    private void resetAnalyticsSource() {

        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationState applicationState = ApplicationState.getInstance();
                if (!applicationState.isFinishedOrDestroyed()) {
                    if (sourceName == null) {
                        sourceName = "App_Icon";
                    }
                    if (sourceCategory == null) {
                        sourceCategory = "Other";
                    }
                }
                sourceName = null;
                sourceCategory = null;
            }
        });
    }

    @Override
    public void onRestart() {
        RtLog2.debug("RP-Application", "onRestart");
        super.onRestart();

        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }

        MediaScanner.getInstance().noteStopRecording();
        MediaScanController.getInstance().restartScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RtLog2.debug("RP-Application", "onPause: " + this);
    }

    @Override
    public void onStart() {
        super.onStart();
        RtLog2.debug("RP-Application", "onStart");
        NotificationCenter.getInstance().postNotification("app.resumed", null, ApplicationState.getInstance());
    }

    @Override
    public void onStop() {
        RtLog2.debug("RP-Application", "onStop");
        NotificationCenter.getInstance().postNotification("app.suspending", null, ApplicationState.getInstance());
        EventTracker.getInstance().writeEvents2();
        MediaScanController.getInstance().stopScan();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        RtLog2.debug("RP-Application", "onDestroy: " + this);
        super.onDestroy();
        setRequestedOrientation(originalOrientation);

        if (startHandler != null) {
            startHandler.removeCallbacksAndMessages(null);
            startHandler = null;
        }

        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        if (permissionChecker != null) {
            permissionChecker.release();
            permissionChecker = null;
        }

        NotificationCenter.getInstance().postNotification("app.terminating", null,ApplicationState.getInstance());

        if (finishing) {
            finishing = false;
        } else {
            MediaScanController.release();
            AssetCacheManager.release();
            TransferManager.release();
            TransferNotifier.shutdown();
            MediaScanner.release();
            DeviceManager.release();
            NetworkMonitor.release();
            MediaLibrary.release();
            ImageManager.release();
            ToastNotifier.release();

            EventTracker.release();
        }

        Theme.clearCachedLists();
        StickerCatalog.clear();

        DisplayUtils.isTablet = false;

        NotificationCenter.release();
        RtLog2.debug("RP-Application", "onDestroy: " + this + " (done)");
        ApplicationState.getInstance().setActivity(null);
        ApplicationState.getInstance().setPermissionManager(null);
        PlaceholderBitmaps.releaseBitmaps();

        if (!resultSet) {
            setResultOnce(Activity.RESULT_CANCELED, null);
        }
        StoryPlayerSession.reset();
        DateFormatCache.reset();
        contentView = null;
    }

    @Override
    public void onBackPressed() {

        StoryPlayerSession.getInstance().finishWithResult();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        RtLog2.debug("RP-Application", "onConfigurationChanged(" + config + ")");

        if (orientation != config.orientation) {
            orientation = config.orientation;
            NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", config, ApplicationState.getInstance());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        RtLog2.debug("RP-Application", "onSaveInstanceState(" + outState + ")");
        // Records whether the save is part of a configuration change, which is true when
        // getChangingConfigurations is non-zero.
        outState.putBoolean("configchange", getChangingConfigurations() != 0);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTrimMemory(int level) {
        RtLog2.error("RP-Application", "Low on memory level: " + level);
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();
        if (mediaLibrary != null) {
            mediaLibrary.onMemoryTrim(level);
        }
        super.onTrimMemory(level);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentView != view) {
            if (contentView != null) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            super.setContentView(view, params);

            if ((contentView = view) != null) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        View decorView = getWindow().getDecorView();

        // Only handle layouts while the window is visible
        if (decorView.getWindowVisibility() != View.VISIBLE) {
            return;
        }

        decorView.getWindowVisibleDisplayFrame(visibleFrame);
        int displayHeight = decorView.getRootView().getHeight();
        int heightDiff = displayHeight - (visibleFrame.bottom - visibleFrame.top);

        // the keyboard counts as visible when it takes more than a quarter of the height
        boolean visible = (heightDiff > displayHeight / 4);

        // A notification is posted only on the first measurement or when visibility flips, not on
        // every layout pass.
        if ((keyboardVisible == null) || (keyboardVisible != visible)) {
            keyboardVisible = visible;
            NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed",
                    keyboardVisible, ApplicationState.getInstance());
        }
    }

    @Override
    public void handleNotification(String name, Object target, Object param) {
    }

    /*
     * target activity provider method
     */
    @Override
    public Activity getTargetActivity() {

        return this;
    }

    private void handleEditorResult(int resultCode, Intent data) {
        // Only OK and CANCELED are forwarded; any other result code posts nothing.
        if (resultCode == Activity.RESULT_OK) {
            NotificationCenter.getInstance().postNotification("activity.story.edit.scene.did_finish", data, this);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification("activity.story.edit.scene.canceled", data, this);
        }
    }

    private void handleIntent(Intent intent) {
        handleIncomingIntent(intent);
    }

    private void handleIncomingIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && uri.getScheme().equals("realtimes") && uri.getSchemeSpecificPart().equals("//play/from_sdk")) {
            String key = intent.getStringExtra("SDK_VERSION");
            if (ErrorMessages.allowedKeys.contains(key)) {
                sendResultToCallerAndFinish(3, null);
                return;
            }
            loadStoryMedia(intent);

        } else {
            sendResultToCallerAndFinish(2, null);
        }
    }

    private void finishWithPermissionsMissing() {

            Intent intent = getIntent();
            intent = (intent != null) ? intent : new Intent();
            intent.putExtra("resultCode", 9);
            setResultOnce(Activity.RESULT_CANCELED, intent);

            ApplicationState.getInstance().finishActivity();
    }

    private void finishWithResultCode(int storyResultCode) {
        // The same value is used both as the activity result code and as the resultCode extra of
        // the end-of-invocation intent.
        Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        intent.putExtra("resultCode", storyResultCode);
        sendResultToCallerAndFinish(storyResultCode, intent);
    }

    private void loadStoryMedia(Intent intent) {

        // A non-null code from the session means the launch cannot go on, and that code is
        // returned to the caller as is.
        Integer resultCode = StoryPlayerSession.getInstance().handleLaunchIntent(intent, this);

        if (resultCode != null) {
            finishWithResultCode(resultCode);
            return;
        }

        // Items whose proxy converts to null are dropped. If none convert, or the story has no
        // items, the caller gets code 7 and no editor opens.
        PhotoCollageProxy story = (PhotoCollageProxy) intent.getSerializableExtra("Story");
        List<MediaItemProxy> mediaItemProxies = story.getMediaItems();
        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
        for (MediaItemProxy mediaItemProxy : mediaItemProxies) {

            MediaItem mediaItem = MediaItem.fromProxy(mediaItemProxy);
            if (mediaItem != null) {
                mediaItems.add(mediaItem);
            }
        }

        if (mediaItems.size() == 0) {
            finishWithResultCode(7);
            return;
        }

        final Selection selection = new Selection(mediaItems);

        // This runs once the media is loaded. It hides the root layout and opens the collage
        // editor, whose completion returns the result to the caller.
        Runnable finalizer = new Runnable() {

            @Override
            public void run() {
                rootLayout.setVisibility(View.GONE);
                photoEditor = ShareController.getInstance().createCollageEditor(selection, new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                        // A presentation result of RESULT_OK maps to Activity.RESULT_OK. Every other value maps to
                        // RESULT_CANCELED.
                        int resultCode = (result == ViewController.RESULT_OK) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                        Intent intent = StoryPlayerSession.getInstance().buildPhotosResultIntent(resultCode);
                        sendResultToCallerAndFinish(resultCode, intent);
                    }
                });
            }
        };

        // The finalizer runs right away on the current thread, not through a handler.
        finalizer.run();
    }

    private void startEventTracking() {

        EventTracker.getInstance().startSession();
    }

    private void setResultOnce(int resultCode, Intent resultIntent) {

        if (!resultSet) {
            setResult(resultCode, resultIntent);
            resultSet = true;
        }
    }

    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent resultIntent) {
        // The result is recorded before finishing, so a later call cannot replace it.
        setResultOnce(resultCode, resultIntent);
        ApplicationState.getInstance().finishActivity();
    }

    private File getEditTempDir() {

        File file = new File(getCacheDir(), "RTCollageTmp");
        if (!file.exists() && !file.mkdir()) {
            RtLog2.error("RP-Application", "Cannot create tmp dir for editing collage photo");
            return getCacheDir();
        } else {
            file.deleteOnExit();
            return file;
        }
    }

    public void editCellPhoto(@NonNull String path) {

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = "collagePhoto_" + timestamp + ".jpg";
        File dir = getEditTempDir();

        PhotoEditorOptions photoEditorOptions = new PhotoEditorOptions();
        photoEditorOptions.setCloseAfterSave(true);
        photoEditorOptions.setCustomActionEnabled(false);
        photoEditorOptions.setSharingEnabled(false);
        photoEditorOptions.setShowToastAfterSave(false);
        photoEditorOptions.setFileName(fileName);
        photoEditorOptions.setSaveDir(dir);

        Intent intent = PhotoEditorIntentFactory.createIntent(this, path, photoEditorOptions, "Collage Editor");
        startActivityForResult(intent, 555);
    }

}
