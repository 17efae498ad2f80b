/*
 * Hosts an in-app photo editing session for one image whose URI, options and origin key arrive in
 * the launching intent's bundle. onCreate validates the bundle, acquires the shared managers in
 * initSdk and asks ImageManager to decode the image; imageRequestDidComplete then hands the bitmap
 * to the photo view fragment and any open editor fragment on the main thread. At most one editor
 * fragment runs at a time on the back stack; its PhotoEditorCallback results replace the shared
 * bitmap, set the edited flag and close it. Every exit path reports through setEditResult, and
 * onDestroy releases the managers, recycles the bitmap and flushes the analytics event.
 */
package com.altarel.realtimes.photoutils.editor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.photoeditor.filters.RsUtils;
import com.altarel.IMP.photoeditor.fragments.PhotoViewFragment;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.media4.DisplayUtils;
import app.media4.EditorAnalytics;
import app.media4.DeviceManager;
import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.NotificationCenter;
import app.media4.PathUtils;
import app.media4.RtLog2;
import app.media4.ShareController;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import photo.editor.plugin.PhotoEditorCallback;
import photo.editor.plugin.PluginRegistry;

/**
 * Embedded in-app photo editor activity.
 */
public class PhotoEditor extends AppCompatActivity implements PhotoEditorCallback, PermissionRequestManager.TargetActivityProvider, ImageRequestListener {

    public static final String TAG = "PhotoEditor";

    public static final String PHOTO_EDITOR_OPTIONS = "PhotoEditorOptions";

    public static final String PARAMS_IMAGE_URI_STRING = "params_image_uri";

    public static final String PARAMS_ORIGIN = "params_origin";

    public static final String RESULT_EDIT_PHOTO = "PhotoEditResult";

    public static final String PHOTO_EDITOR_BUNDLE = "PhotoEditorBundle";

    /**
     * Current working image, shared with fragments through getBitmap; replaced and recycled by
     * onEditResult and recycled again in onDestroy.
     */
    private Bitmap bitmap;

    /**
     * Export name: the content provider display name without extension, or the URL file name when
     * that query yields nothing.
     */
    private String imageName;

    private EditorViewFragmentBase editorFragment;

    private PhotoViewFragment photoViewFragment;

    public PhotoEditorBroadcastEvent broadcastEvent;

    private PhotoEditorOptions options;

    private File saveDir;

    private ExifInterface exif;

    /**
     * Set once the first edit result is applied and never cleared; decides whether cancel or back
     * needs the discard dialog.
     */
    private boolean edited;

    /**
     * Orientation captured before forcing portrait, restored in onDestroy.
     */
    private int originalOrientation;
    private PermissionRequestManager permissionsChecker;
    /**
     * True after onComplete stored a save result, so later null completions or discards do not
     * overwrite it.
     */
    private boolean saved;

    /**
     * Tracks whether the activity is between onStop and onStart/onRestart; fragment pops are
     * postponed while it is true.
     */
    private boolean stopped;
    /**
     * Records an editor exit requested while stopped, replayed by onRestart.
     */
    private boolean deferredExit;

    public PhotoEditor() {
        broadcastEvent = new PhotoEditorBroadcastEvent();
        saved = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!RealTimesSDK.isInitialized()) {
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);
        setContentView(LayoutIds.photoEditorActivity);

        RealTimesSDK.isValid(savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra(PHOTO_EDITOR_BUNDLE);
        options = bundle.getParcelable(PHOTO_EDITOR_OPTIONS);
        String request = bundle.getString(PARAMS_IMAGE_URI_STRING);
        saveDir = options.getSaveDir();
        String launchedWith = bundle.getString(PARAMS_ORIGIN);
        // Optional origin string is stored in the analytics event as its sticker key.
        if (DisplayUtils.isNotEmpty(launchedWith)) {
            broadcastEvent.setStickerKey(launchedWith);
        }

        // No image URI: finish with error code 10 in the resultCode extra.
        if (request == null) {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
            return;
        }

        URL imageUrl;

        try {
            // Both URL construction and the display-name fallback are inside the try, so any
            // exception ends the session with code 10.
            imageUrl = new URL(request);
            imageName = queryDisplayName(request);
            // if query for display fail, use image URL file name as the export name
            if (!IMPUtil.isNotEmpty(imageName)) {
                imageName = imageUrl.getFileName();
            }
        } catch (Exception e) {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
            return;
        }

        // Must be read before the portrait lock below, otherwise onDestroy would restore portrait.
        originalOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initSdk has already set a result and finished on failure, so only logging remains here.
        if (!initSdk()) {
            RtLog2.error(TAG, "init RT SDK - failed, close Photo Editor");
            return;
        }

        // Fresh launch creates the photo view fragment; after recreation the fragment manager
        // restores both fragments, which are re-found by the tags used when they were added.
        if (savedInstanceState == null) {
            addPhotoViewFragment();
            requestImage(imageUrl);
        } else {
            // check if we're restoring the active edit fragment
            photoViewFragment = (PhotoViewFragment) getSupportFragmentManager().findFragmentByTag("active_fragment_tag");
            editorFragment = (EditorViewFragmentBase) getSupportFragmentManager().
                    findFragmentByTag("editor_fragment_tag");

            // The bitmap is not part of saved state, so the image is decoded again on every
            // recreation.
            requestImage(imageUrl);
        }

        RsUtils.preloadRsFiltersScript(this);
    }

    @Override
    public void postOnUI(Runnable runnable) {
        // Drops the runnable when the activity is finishing or destroyed, so late image callbacks
        // cannot touch released fragments.
        if (!isFinishing() && !isDestroyed()) {
            new Handler(getMainLooper()).post(runnable);
        }
    }

    /**
     * Queries {@link ContentResolver} for the file name.
     * Obtained name does not have the extension. Caller should provide own extension.
     *
     * @param uri source URI
     * @return resulting string or null if no file name is found.
     */
    private String queryDisplayName(String uri) {
        String filename = null;

        try {
            // Only content: URIs can be queried; a file: or http: URI returns null and onCreate
            // falls back to the URL file name.
            if (!ContentResolver.SCHEME_CONTENT.equals(Uri.parse(uri).getScheme())) {
                return filename; // cannot query file name
            }

            String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};

            Cursor cursor = getContentResolver().query(Uri.parse(uri), projection,
                    null, null, null);

            if (cursor == null) {
                return filename;
            }

            try {
                // Only the first row's display name column is used.
                if (cursor.moveToFirst()) {
                    filename = cursor.getString(0);

                    // remove image name extension
                    if (filename != null) {
                        // Per the method doc the extension is stripped here, so callers append
                        // their own.
                        filename = PathUtils.replaceExtension(filename, null);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            RtLog2.warn(TAG, "Error getting file name from uri " + uri);
        }
        return filename;
    }

    /**
     * The activity result status and the resultCode extra are separate: for example a save reports
     * RESULT_OK with code -1, a load failure RESULT_OK with code 10. The original bundle is echoed
     * back so the caller can match the result to its request.
     */
    private void setEditResult(final int resultStatus, final int errCode, final String jsonStr) {
        final Intent data = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        data.putExtra("resultCode", errCode);
        data.putExtra(RESULT_EDIT_PHOTO, jsonStr);
        data.putExtra(PHOTO_EDITOR_BUNDLE, getIntent().getBundleExtra(PHOTO_EDITOR_BUNDLE));
        setResult(resultStatus, data);
    }


    private void showEditorFragment(Fragment frag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added on top of the photo view with a back stack entry, so exitActiveEditor can remove
        // it with a single pop; the tag lets onCreate find it after recreation.
        ft.add(ResourceIds.fragmentContainer, frag, "editor_fragment_tag");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public PhotoEditorOptions getOptions() {
        return options;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public ExifInterface getExif() {
        return exif;
    }

    @NonNull
    @Override
    public PhotoEditorBroadcastEvent getBroadcastEvent() {
        return broadcastEvent;
    }

    @Override
    public String getName() {
        return imageName;
    }

    /**
     * The result must be set before finish so the caller receives it.
     */
    public void setResultAndFinish(final int resultStatus, final int errCode, final String jsonStr) {
        setEditResult(resultStatus, errCode, jsonStr);
        finish();
    }

    private void logError(String message, Exception err) {
        RtLog2.errorWithCause(TAG, message, err);
    }

    /**
     * Returns true only when an editor was open and was closed now; a deferred exit or no editor
     * returns false, which lets onEditResultCancel fall through to its other cases.
     */
    private boolean tryExitEditor() {
        if (stopped) {
            // Fragment transactions are unsafe while the activity is stopped,
            // so the exit is deferred until onRestart.
            deferredExit = true;
            return false;
        }

        if (editorFragment != null) {
            exitActiveEditor();
            return true;
        }
        return false;
    }

    private boolean hasMissingPermissions() {
        List<String> permissions = new ArrayList<>();
        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionsChecker.isPermissionGranted(permission)) {
                permissions.add(permission);
            }
        }
        return !permissions.isEmpty();
    }

    /**
     * Installs this activity and its permission manager into ApplicationState, then acquires
     * NotificationCenter, MediaLibrary, DeviceManager, ImageManager, CloudStickersManager and
     * AssetCacheManager; onDestroy releases them. Returns false after setting a result and
     * finishing.
     */
    private boolean initSdk() {
        if (ApplicationState.getInstance().getApplication() == null) {
            ApplicationState.getInstance().setApplication( getApplication() );
        }
        // Must exist before the permission check below, which reads from it.
        permissionsChecker = new PermissionRequestManager(this);

        ApplicationState.getInstance().setActivity(this);
        ApplicationState.getInstance().setPermissionManager(permissionsChecker);

        if (hasMissingPermissions()) {
            setResultAndFinish(Activity.RESULT_OK, 9, "");
            return false;
        }

        ShareController.init(this);

        NotificationCenter.acquire();
        // A database downgrade shows an informational dialog and ends the session as cancelled;
        // the dialog's completion is ignored.
        try {
            MediaLibrary.acquire(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            OptionDialogController.showFromResources(ResourceIds2.downgradeDialogTitle,
                    ResourceIds2.downgradeDialogMessage, ResourceIds2.downgradeDialogButton,
                    new ViewController.PresentationCompletionHandler() {

                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
                            // do nothing
                        }
                    });
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return false;
        }

        DeviceManager.acquire(this);
        DeviceManager.getInstance().setDiscovering(true);

        ImageManager.acquire(this);
        CloudStickersManager.acquireForActivity(this);
        AssetCacheManager.acquire(this);

        return true;
    }

    /**
     * The second argument is true while the bitmap is still the unedited original.
     */
    private void notifyEditorsImageReady() {
        photoViewFragment.notifyImageReady(bitmap, !edited);
        if (editorFragment != null) {
            editorFragment.notifyImageReady(bitmap, !edited);
        }
    }

    private void exitActiveEditor() {
        // Pops only while the activity can still run fragment transactions; an
        // IllegalStateException from the pop is logged and ignored.
        if (editorFragment != null && !isFinishing() && !isDestroyed()) {
            try {
                getSupportFragmentManager().popBackStackImmediate();
            } catch (IllegalStateException e) {
                RtLog2.warn(TAG, "exitActiveEditor error: " + e);
            }
        }
        // Cleared even if no pop happened, so onEditOption can open a new editor afterwards.
        editorFragment = null;
    }

    private void addPhotoViewFragment() {
        photoViewFragment = PhotoViewFragment.newInstance(saveDir);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace rather than add clears whatever occupies the container before the base view is
        // shown.
        ft.replace(ResourceIds.fragmentContainer, photoViewFragment, "active_fragment_tag");
        ft.commit();
    }

    public void requestImage(URL imageUrl) {
        ImageRequestOptions options = new ImageRequestOptions();
        options.setSampleSize(0);
        options.setUpscale(true);
        // Result arrives asynchronously in imageRequestDidComplete on this listener.
        ImageManager.getInstance().load(imageUrl, -1, -1,
                2, options, this);
    }

    @Override
    public void imageRequestDidComplete(ImageRequest request, final DecodedImage decodedImage, Throwable throwable) {
        if (throwable == null) {
            try {
                // EXIF is read from the source URL, not the decoded bitmap; a missing or
                // incomplete block is only logged and editing continues.
                exif = ImageManager.getInstance().readExifInfo(this, request.getUrl());
                if (exif == null || exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                    RtLog2.warn(TAG, "Missing or incomplete EXIF data");
                }
            } catch (IOException e) {
                logError("Error reading image EXIF data", e);
            }
            // Evicted from the image cache right after decoding, so the bitmap is owned by this
            // activity from now on.
            ImageManager.getInstance().evict(request.getUrl());

            postOnUI(new Runnable() {
                @Override
                public void run() {
                    // Assigned on the main thread so fragments never see a half-published bitmap.
                    bitmap = decodedImage.getBitmap();
                    notifyEditorsImageReady();
                }
            });
        } else {
            // Decode failure ends the session with error code 10.
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    /* PhotoEditorCallback interface implementation */
    @Override
    public void onEditOption(EditorViewFragmentBase editor) {
        // Only one editor at a time: requests while one is open are ignored, and a null editor
        // leaves no editor open.
        if (editorFragment == null) {
            editorFragment = editor;
            if (editor != null) {
                showEditorFragment(editor);
            }
        }
    }

    @Override
    public void onEditResult(Bitmap result, Exception ex) {
        if (ex == null) {
            Bitmap oldBitmap = bitmap;
            bitmap = result;

            // The previous bitmap is recycled unless the editor returned the same object, which
            // would otherwise destroy the new image.
            if (oldBitmap != result && oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
            edited = true;

            // false marks the image as edited for the photo view; the editor is then closed, or
            // the close is deferred if the activity is stopped.
            photoViewFragment.notifyImageReady(bitmap, false);
            tryExitEditor();
        } else {
            // On failure the editor stays open and the bitmap is unchanged.
            logError("onEditResult", ex);
        }
    }

    @Override
    public void onEditResultCancel() {
        // Cancel unwinds one level at a time: close an open editor, else let the photo view reset
        // its edit options, and only when neither applies leave the editor.
        if (!tryExitEditor() && !photoViewFragment.resetEditOptions()) {
            if (!edited) {
                // no edits - close Editor UI completely
                setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            } else {
                // if edited - give user an option to discard
                confirmDiscard();
            }
        }
    }

    @Override
    public void onComplete(String jsonStr) {
        // Non-null JSON means a save succeeded: result code -1 is set but the activity stays open
        // unless the options request closing after save.
        if (jsonStr != null) {
            setEditResult(Activity.RESULT_OK, -1, jsonStr);
            saved = true;
            if (options.shouldCloseAfterSave()) {
                finish();
            }
        } else {
            // Null JSON finishes with code 10 only if nothing was saved earlier in this session.
            if (!saved) {
                setResultAndFinish(Activity.RESULT_OK, 10, "");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RealTimesSDK.validateKey(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing the flag first lets tryExitEditor pop the fragment instead of deferring again.
        stopped = false;
        if (deferredExit) {
            tryExitEditor();
            deferredExit = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Covers the first start, where onRestart is not called.
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open editor before anything else; the discard dialog or exit only follows
        // when the photo view has no edit options to reset.
        if (editorFragment != null) {
            // editor view is active - provide general way to return
            exitActiveEditor();
        } else {
            if (edited && !photoViewFragment.resetEditOptions()) {
                // edits were applied - confirm
                confirmDiscard();
            } else if (!edited && !photoViewFragment.resetEditOptions()) {
                // exit photo editor UI immediately
                super.onBackPressed();
            }
        }
    }

    private void confirmDiscard() {
        // Both buttons share this listener but only the negative (discard) button acts; the
        // positive one just dismisses the dialog.
        DialogInterface.OnClickListener discardClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // After a save the stored OK result is kept and the activity simply finishes.
                    if (!saved) {
                        // Discard button clicked, return Canceled status
                        setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
                    } else {
                        finish();
                    }
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(ResourceIds2.discardDialogMessage)
                .setPositiveButton(ResourceIds2.discardDialogCancelLabel, discardClickListener)
                .setNegativeButton(ResourceIds2.discardDialogDiscardLabel, discardClickListener)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Restored first so the caller regains its orientation even when editing was cut short.
        setRequestedOrientation(originalOrientation);
        if (permissionsChecker != null) {
            permissionsChecker.release();
            permissionsChecker = null;
        }

        AssetCacheManager.release();
        CloudStickersManager.release();

        // Discovery is switched off before DeviceManager is released.
        if (DeviceManager.getInstance() != null) {
            DeviceManager.getInstance().setDiscovering(false);
        }

        MediaLibrary.release();
        ImageManager.release();
        DeviceManager.release();

        NotificationCenter.release();
        ApplicationState.getInstance().clearActivity(this);
        ApplicationState.getInstance().setPermissionManager(null);

        // The bitmap is recycled last, after all managers that may reference it are released.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // flush event
        EditorAnalytics eventTracker = new EditorAnalytics();
        eventTracker.reportPhotoEditor(this, broadcastEvent,
                PluginRegistry.getPluginInfos());

        super.onDestroy();
    }

    @Override
    public Activity getTargetActivity() {
        return this;
    }
}
