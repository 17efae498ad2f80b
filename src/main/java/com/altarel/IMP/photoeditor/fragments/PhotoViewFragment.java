/*
 * Shows the photo being edited, offers a horizontal list of editing tools, and saves, shares or
 * hands off the result. The editor supplies the bitmap, Exif data and name. notifyImageReady and
 * onCreateView show a scaled copy that this fragment owns and recycles. Save, share and
 * save-and-notify each disable the controls and write a JPEG with copied Exif on a background
 * thread, then post back to the UI thread to re-enable the controls and report the file path.
 * EditOptionAdapter wraps the built-in options and the available registered plugins as
 * EditOptionItems. A tap either opens a submenu or hands a tool fragment to the editor. onCreate
 * must read the save directory before any save, and onCreateView must run before notifyImageReady
 * can show anything.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.editor.AutoEnhanceFragment;
import com.altarel.editor.BrightnessFragment;
import com.altarel.editor.ColorAdjustFragment;
import com.altarel.editor.CropFragment;
import com.altarel.editor.FilterListFragment;
import com.altarel.editor.MarkupFragment;
import com.altarel.editor.RotationFragment;
import com.altarel.editor.StickerEditFragment;
import com.altarel.editor.TextOverlayFragment;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import photo.editor.plugin.EditorPlugin;
import photo.editor.plugin.PluginRegistry;

import app.media4.AppConfigHolder;
import app.media4.BitmapScaler;
import app.media4.CustomActionRegistry;
import app.media4.DeviceManager;
import app.media4.DisplayUtils;
import app.media4.ExifTagCopier;
import app.media4.GpidHelper;
import app.media4.PathUtils;
import app.media4.RtLog2;
import app.media4.ShareController;
import app.media4.Toaster;

public class PhotoViewFragment extends EditorViewFragmentBase
{
    /**
     * Log tag passed to RtLog2 by logError and by the plugin warnings in buildOptions.
     */
    private static final String TAG = "PhotoEditor";
    /**
     * Argument key under which newInstance stores the save directory and onCreate reads it back.
     */
    private static final String ARG_SAVE_DIR = "SaveDir";
    /**
     * Receives the absolute path of a saved JPEG, or null if writing failed; saveImageAndNotify
     * calls it on the UI thread.
     */
    interface ImageSaveCallback {
        void onSaved(String filePath);
    }

    /**
     * Scaled copy currently shown in imageView; displayBitmap replaces and recycles it, and
     * onDetach releases it.
     */
    private Bitmap scaledBitmap;
    /**
     * Directory for saved edits; when null, createOutputFile falls back to the activity's files
     * directory.
     */
    private File saveDirectory = null;
    private ImageView imageView;
    private ImageButton customActionButton;
    private View loadingContainer;
    private RecyclerView recyclerView;
    private EditOptionAdapter adapter;
    /**
     * Hidden in onCreateView and again in showSaveControls, where its click listener is also
     * cleared.
     */
    private View placeholderView;
    /**
     * Typed as View but cast to Button in onCreateView to change its text and icon.
     */
    private View saveButton, shareButton;
    private FadingProgressBar progressBar;

    // the editing options offered in the tool selection list
    public enum EditOption {
        TransformSubmenu, // submenu item, not editor
        Crop,
        Rotation,
        Text,
        Adjust,
        ImageFilters,
        Stickers,
        /**
         * getFragment maps this option to BrightnessFragment.
         */
        Vignette,
        AutoEnhance,
        Markup,
        /**
         * Counted by nothing in deactivate, and getFragment throws for it, so it must not be
         * placed in a list.
         */
        None,
    }

    // creates the fragment that saves edited photos into the given directory
    static public PhotoViewFragment newInstance(File saveDir) {
        // The File goes into the arguments Bundle as a Serializable, so it survives fragment
        // re-creation and is read back in onCreate.
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SAVE_DIR, saveDir);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Invokes a customAction callback that a client can specify.
     *
     * @param photoPath    file path to use in the notification
     */
    private void runCustomAction(String photoPath)
    {
        // The custom-action counter goes up before the enabled check, so a tap is counted even
        // when no action runs.
        editor.getBroadcastEvent().incrementCustomActionCount();
        EditorCustomAction customAction = CustomActionRegistry.getEditorAction();

        // The same two conditions drive customActionVisibility, so the button is only visible when
        // this call will reach execute.
        if (!editor.getOptions().getCustomActionEnabled() || customAction == null) {
            return;
        }

        // pass the path of the saved photo to the custom action
        customAction.execute(EditorType.PHOTO_EDITOR, EditorAction.CUSTOM_ACTION, photoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent when the fragment is made without newInstance; saveDirectory
        // then stays null.
        if (getArguments() != null) {
            saveDirectory = (File) getArguments().getSerializable(ARG_SAVE_DIR);
        }
    }

    /**
     * Returns an ExifInterface bound to outputPath, copied from originalExif when possible; if
     * copying throws or there is no original, it opens the file as is, and that constructor's
     * IOException goes to the caller.
     */
    @NonNull
    private ExifInterface copyExifData(ExifInterface originalExif, String outputPath) throws IOException {
        ExifInterface exif = null;
        // A null original skips copying and goes straight to the fallback below.
        if (originalExif != null) {
            // Try to copy all Exif attributes in originalExif to a new file.
            try {
                exif = ExifTagCopier.copyExif(outputPath, originalExif);
            } catch (Exception ex) {
                logError("saveEditedImage - copy exif from original image failed", ex);
            }
        }
        // If there was a failure to copy exif, need to create a new file at outputPath
        if (exif == null) {
            // Reached both when originalExif is null and when ExifTagCopier threw, so the caller
            // always receives an object to stamp.
            exif = new ExifInterface(outputPath);
        }
        return exif;
    }

    /**
     * Writes the bitmap as JPEG, then stamps Exif tags; returns the absolute path, or null if
     * creating or writing the stream threw. A failure in the Exif step is only logged, and the
     * path is still returned.
     */
    private String saveBitmapToFile(Bitmap bitmap, ExifInterface originalExif, File outputFile) {
        try {
            // save the bitmap to the file
            FileOutputStream fos = new FileOutputStream(outputFile);
            // Quality 100 is the highest JPEG setting; the bitmap is encoded at its full size, not
            // the scaled display copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // copy the exif tags from the source
            String outputPath = outputFile.getAbsolutePath();
            try {
                // The JPEG is closed before this, so the Exif step rewrites a finished file.
                ExifInterface exif = copyExifData(originalExif, outputPath);
                if (exif != null) {
                    // This pattern gives the colon-separated form the Exif DateTime tag uses, for
                    // example 2024 would appear as 2024:MM:dd in that layout.
                    String dateTime = DateFormat.format("yyyy:MM:dd HH:mm:ss", new Date()).toString();
                    exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

                    // The original-date tag is replaced with the save time only when the app
                    // configuration's prefetch flag is on; otherwise the copied value, if any, is
                    // kept.
                    if (AppConfigHolder.getAppConfig().isPrefetchEnabled()) {
                        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
                    }

                    exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmap.getWidth()));
                    exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmap.getHeight()));
                    // The pixels are written as they are, so the orientation is set to normal;
                    // keeping a copied rotation would make viewers turn the saved image again.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    // The user comment is overwritten with the configured editor type string.
                    exif.setAttribute(ExifInterface.TAG_USER_COMMENT, AppConfigHolder.getAppConfig().getEditorType());
                    exif.saveAttributes();
                }
            } catch (Exception ex) {
                logError("saveEditedImage - save exif failed", ex);
            }
            // Returned even if the Exif step failed, because the JPEG itself was written.
            return outputPath;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only reached when opening, compressing or closing the output stream threw.
        return null;
    }

    /**
     * Fits the bitmap into the image view while keeping its aspect ratio, and keeps at most one
     * scaled copy alive in scaledBitmap.
     */
    private void displayBitmap(Bitmap bitmap) {
        // the passed in Bitmap may be too big to fit on the screen, so a scaled copy is displayed
        // and the previously displayed copy is recycled

        // Scale the bitmap to match the imageView
        float imageViewWidth = imageView.getWidth();
        float imageViewHeight = imageView.getHeight();
        // Before layout the view reports zero size, so a 2048 by 2048 box is used instead; a 4096
        // by 2048 bitmap then gets ratio 2 and is shown at 2048 by 1024.
        if (imageViewWidth == 0 || imageViewHeight == 0) {
            imageViewWidth = 2048;
            imageViewHeight = 2048;
        }
        // With a 1000 by 1000 view, a 4000 by 3000 bitmap gives ratios 4 and 3; the larger, 4, is
        // used, so the copy is 1000 by 750 and fits both sides. A ratio below 1 enlarges a small
        // bitmap.
        float widthRatio = bitmap.getWidth() / imageViewWidth;
        float heightRatio = bitmap.getHeight() / imageViewHeight;
        float ratio = Math.max(widthRatio, heightRatio);

        // The ratio is only zero when the bitmap has a zero width and height, which would make 1 /
        // ratio infinite; such a bitmap is shown unscaled.
        if (ratio > 0.0f) {
            Bitmap existingBMP = scaledBitmap;
            scaledBitmap = BitmapScaler.scale(bitmap, 1.0f / ratio);
            imageView.setImageBitmap(scaledBitmap);

            // The identity check keeps the bitmap now on screen from being recycled if the scaler
            // returns the previous object.
            if (scaledBitmap != existingBMP) {
                if (existingBMP != null && !existingBMP.isRecycled())   existingBMP.recycle();
            }
        } else {
            // This branch leaves scaledBitmap unchanged, so the earlier copy is still released
            // later by onDetach.
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * All error logging in this fragment goes through here with the shared tag.
     */
    private void logError(String message, Exception ex) {
        RtLog2.errorWithCause(TAG, message, ex);
    }

    // will be called at least once to notify this Fragment that an edited bitmap is ready for display/save
    @Override
    public void notifyImageReady(Bitmap bitmap, boolean isTemporary)
    {
        // imageView is only set in onCreateView, so a bitmap that arrives before the view exists
        // is not shown; onCreateView then shows editor.getBitmap() itself.
        if (imageView != null) {
            displayBitmap(bitmap);
            setLoading(false);
            // Temporary images only hide the loading state; the save controls appear only once a
            // final image arrives.
            if (!isTemporary)   showSaveControls();
        }
    }

    /**
     * Inflates the layout, wires cancel, share, custom-action and save buttons, sets the save
     * button text and icon from configuration, shows the current bitmap or the loading state, and
     * fills the tool list.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.photoViewFragment, container, false);

        view.setClickable(true); // swallow touch events and prevent them from passing through to the fragment behind

        // set up the visuals for when the image is loaded
        loadingContainer = view.findViewById(ViewIds.loadingContainer);
        progressBar = view.findViewById(ViewIds.progressBar);
        imageView = view.findViewById(ViewIds.imageView);

        // "X" button that cancels editing
        View cancelButton = view.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user cancelled editing
                editor.onEditResultCancel();
            }
        });

        placeholderView = view.findViewById(ViewIds.placeholder);
        // Hidden at start; showSaveControls hides it again and clears its listener.
        placeholderView.setVisibility(View.GONE);

        // control for sharing the photo
        shareButton = view.findViewById(ViewIds.shareButton);
        // Visibility is set here and again after each final image and share, because the options
        // may change between those points.
        shareButton.setVisibility(sharingVisibility());
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });

        // control for the custom action
        customActionButton = view.findViewById(ViewIds.customActionButton);
        // Shown only when custom actions are enabled and an action is registered.
        customActionButton.setVisibility(customActionVisibility());
        customActionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // Opens a list dialog built from the given string resources; the handler reports
                // the index the user picked.
                OptionDialogController.showListFromResources(
                        StringIds.app_editor_options_title,
                        StringIds.app_editor_options_use,
                        StringIds.app_editor_options_save,
                        StringIds.app_button_text_cancel,
                        null,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController controller, int selectedIndex) {
                                // Only index 1 saves the image and passes its path to the custom
                                // action; every other choice, including cancel, does nothing.
                                if (selectedIndex == 1) {
                                    saveImageAndNotify(new ImageSaveCallback() {
                                        @Override
                                        public void onSaved(String filePath) {
                                            runCustomAction(filePath);
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        // save the photo
        saveButton = view.findViewById(ViewIds.saveButton);
        // The save button starts visible, unlike the placeholder, which starts hidden.
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });

        // clear the save button's text if necessary
        AppConfig appDelegate = AppConfigHolder.getAppConfig();
        // The button text is cleared when auto-save is off, and the override below is also skipped
        // in that case.
        if (!appDelegate.isAutoSaveEnabled()) {
            ((Button) saveButton).setText("");
        }

        // remove the save button's icon if necessary
        if (!appDelegate.isSharingDisabled()) {
            ((Button) saveButton).setCompoundDrawables(null, null, null, null);
        }

        // if the app provides a resource id for the save button text, use it to replace the save text
        int saveButtonTextOverrideId = editor.getOptions().getSaveButtonTextOverrideId();
        // A zero resource id means no override is set; the override only applies when auto-save is
        // on.
        if (saveButtonTextOverrideId != 0 && appDelegate.isAutoSaveEnabled()) {
            ((Button) saveButton).setText(saveButtonTextOverrideId);
        }

        // set initial loading state
        Bitmap bitmap = editor.getBitmap();
        // If the editor already holds a bitmap it is shown at once; otherwise the loading state
        // stays until notifyImageReady arrives.
        if (bitmap != null) {
            displayBitmap(bitmap);
        } else {
            setLoading(true);
        }

        // set the title
        ((TextView)view.findViewById(ViewIds.title)).setText(StringIds.photo_editor_title);

        // populate the tool selection view
        recyclerView = view.findViewById(ViewIds.editOptionList);
        // Horizontal, not reversed; the adapter builds its option lists in its constructor, which
        // needs the fragment's context.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        adapter = new EditOptionAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

     /**
      * Recycles the scaled copy this fragment owns and clears the field, so a later displayBitmap
      * does not recycle it a second time.
      */
     @Override
     public void onDetach () {
        super.onDetach();
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    /**
     * Picks the output directory and file name; the directory is created if it is missing, and the
     * returned file may not exist yet.
     */
    @NonNull
    private File createOutputFile(String name) {
        File outputDir = saveDirectory;
        // A null saveDirectory means newInstance was not given a directory, so the app's private
        // files directory is used.
        if (null == outputDir) {
            outputDir = getActivity().getFilesDir();
        }
        // The result of mkdirs is not checked; if it fails, writing the file fails later and
        // saveBitmapToFile returns null.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        String fileName = editor.getOptions().getFileName();
        // Without a fixed name from options, the name is built from the editor name plus
        // milliseconds; name photo at 12345 ms gives photo_edit_12345.jpg. A fixed name makes each
        // save replace the same file.
        if (null == fileName) {
            fileName = name + "_edit_" + System.currentTimeMillis() + ".jpg";
        }
        return new File(outputDir, fileName);
    }


    /**
     * Returns GONE rather than INVISIBLE, so a hidden share button takes no space in the layout.
     */
    private int sharingVisibility() {
        if (editor.getOptions().isSharingEnabled()) {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    /**
     * Shares its conditions with runCustomAction, so the button is hidden whenever running the
     * action would do nothing.
     */
    private int customActionVisibility() {
        EditorCustomAction customAction = CustomActionRegistry.getEditorAction();

        if (!editor.getOptions().getCustomActionEnabled() || customAction == null) {
            return View.GONE;
        }
        return View.VISIBLE;
    }

    /**
     * Called after a final image arrives; it also refreshes share and custom-action visibility
     * from the current options.
     */
    private void showSaveControls() {
        placeholderView.setVisibility(View.GONE);
        placeholderView.setOnClickListener(null);
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(sharingVisibility());
        customActionButton.setVisibility(customActionVisibility());
    }

    /**
     * Saves the current edit to the output directory on a worker thread, adds it to the media
     * store scan, counts it, then on the UI thread restores the controls and reports the path to
     * the editor.
     */
    public void saveImage() {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        setLoading(true);
        // Bitmap, Exif and name are read on the UI thread before the thread starts, so the worker
        // uses the state from the moment of the tap.
        final Bitmap bitmap = editor.getBitmap();
        final ExifInterface exif = editor.getExif();
        final String name = editor.getName();

        new Thread(new Runnable() {
            @Override public void run()
            {
                // If the activity is gone, the thread stops before writing anything; the controls
                // are then left disabled.
                if (!DisplayUtils.isActivityAlive(getActivity()))   return;
                File file = createOutputFile(name);
                // pathSave is null if writing failed, and that null is still passed to onComplete
                // below.
                final String pathSave = saveBitmapToFile(bitmap, exif, file);

                // The scan is asked for even when the write failed; it uses the file's path, not
                // pathSave.
                MediaScannerConnection.scanFile(getContext(), new String[] { file.getPath() }, null, null);

                // Counted on the worker thread regardless of whether writing succeeded.
                editor.getBroadcastEvent().incrementPhotoSaveCount();
                // switch back to UI thread to notify of success
                editor.postOnUI(new Runnable() {
                    @Override public void run()
                    {
                        // This also re-enables the custom-action button, which this method did not
                        // disable.
                        saveButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        customActionButton.setEnabled(true);
                        setLoading(false);

                        // we are still active though so invoke the callback
                        if (DisplayUtils.isActivityAlive(getActivity())) {
                            // The toast is optional per editor options; onComplete runs either way
                            // while the activity is alive.
                            if (editor.getOptions().shouldShowToastAfterSave()) {
                                Toaster.showOnce(getActivity(), StringIds.photo_saved);
                            }
                            // Hands the saved path to the editor once the controls are back in
                            // their normal state.
                            editor.onComplete(pathSave);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the edit to a reserved cache file, wraps it in a MediaItem and opens the share flow
     * on the UI thread, with all three buttons disabled meanwhile.
     */
    private void shareImage() {
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customActionButton.setEnabled(false);
        setLoading(true);

        // Captured before the thread starts, as in saveImage, so later edits do not change what is
        // shared.
        final Bitmap bitmap = editor.getBitmap();
        final ExifInterface exif = editor.getExif();

        new Thread(new Runnable() {
            @Override public void run()
            {
                // Checked both before and after the write, so neither the file work nor the UI
                // update starts once the activity is gone.
                if (!DisplayUtils.isActivityAlive(getActivity()))   return;

                String imageNameExt = "_share_" + System.currentTimeMillis() + ".jpg";
                // The file name carries the current milliseconds, so repeated shares reserve
                // distinct cache files.
                final File saveFile = AssetCacheManager.getInstance().reserveAsset(imageNameExt, -1L);
                String path = saveBitmapToFile(bitmap, exif, saveFile);

                // The write may take a while; this second check avoids building the item and
                // counting the share after the activity has gone.
                if (!DisplayUtils.isActivityAlive(getActivity()))   return;

                // Size on disk before createMediaItem rewrites the Exif; createMediaItem measures
                // the file again after that.
                long size = saveFile.length();

                Device device = DeviceManager.getInstance().getTransientDevice();
                // path may be null if the write failed; it is passed on as is.
                final MediaItem mediaItem = createMediaItem(device, bitmap, size, path);

                editor.getBroadcastEvent().incrementPhotoShareCount();
                DisplayUtils.runOnUiIfActive(getActivity(), new Runnable() {
                    @Override public void run()
                    {
                        saveButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        customActionButton.setEnabled(true);
                        // Custom-action visibility is refreshed here because it is not touched
                        // when sharing starts.
                        customActionButton.setVisibility(customActionVisibility());
                        setLoading(false);

                        // we are still active though so start the share controller:
                        ShareController.getInstance().shareEntity(mediaItem, new MediaActionViewController());

                        // in addition, to ensure the space of the shared photo is not wasted, we flag the temporary file
                        // for removal on exit, whenever we exit

                        saveFile.deleteOnExit();
                    }
                });
            }
        }).start();
    }

    // builds a media item describing the saved photo so that it can be shared
    public MediaItem createMediaItem(Device device, Bitmap bitmap, long fileSize, String path) {
        // Fills a MediaItem for the file at path: the title and persistent id come from the file
        // name and size, the media dates are all one timestamp, and the dimensions come from the
        // bitmap.
        MediaItem mediaItem = new MediaItem();
        String fileName = PathUtils.getFileName(path);
        Date now = new Date();
        mediaItem.setFileSize(fileSize);
        mediaItem.setTitle(fileName);
        // This id depends on the size, so it is built again below once the Exif rewrite has
        // changed the file.
        mediaItem.setGlobalPersistentID(GpidHelper.createGpid(fileName, fileSize));
        mediaItem.setDeviceID(device.getDeviceID());
        // The flag, media type, file origin and container type values are passed to MediaItem as
        // given.
        mediaItem.setFlags(65536);
        mediaItem.setAssetUrl(URL.fromFilePath(path));
        mediaItem.setArtworkURL(URL.fromFilePath(path));
        mediaItem.setAssetSource("other");
        // The same Date object is used for every date field, so they all match each other and the
        // Exif stamp below.
        mediaItem.setDateTaken(now);
        mediaItem.setLibraryInsertionDate(now);
        mediaItem.setLastPlayedDate(now);
        mediaItem.setLastModificationDate(now);
        mediaItem.setReleaseDate(now);
        mediaItem.setMediaType(32);
        mediaItem.setLocalFileOrigin(512);
        mediaItem.setContainerFileType(14);
        // The photo's pixel size is stored in the video dimension fields.
        mediaItem.setVideoWidth(bitmap.getWidth());
        mediaItem.setVideoHeight(bitmap.getHeight());

        // stamp the file with the current date
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME, DateFormat.format("yyyy:MM:dd HH:mm:ss", now).toString());
            exif.saveAttributes();

            // Saving the new date can change the file length, so the size and the id built from it
            // are refreshed; if the Exif write throws, the values from the start of the method are
            // kept.
            fileSize = new File(path).length();
            mediaItem.setFileSize(fileSize);
            mediaItem.setGlobalPersistentID(GpidHelper.createGpid(fileName, fileSize));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return mediaItem;
    }

    // saves the image and hands its path to the callback
    public void saveImageAndNotify(final ImageSaveCallback callback) {
        // Like saveImage, but it reports the saved path to the given callback and then to the
        // editor; it is used by the custom-action dialog.
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        customActionButton.setEnabled(false);
        setLoading(true);
        final Bitmap bitmap = editor.getBitmap();
        final ExifInterface exif = editor.getExif();
        final String name = editor.getName();

        new Thread(new Runnable() {
            @Override public void run()
            {
                // Unlike saveImage, there is no activity check before writing; the file is always
                // written, and only the later steps are skipped if the activity is gone.
                File file = createOutputFile(name);
                final String pathSave = saveBitmapToFile(bitmap, exif, file);

                // A gone activity stops the scan, the counter and the callback, and the buttons
                // stay disabled.
                if (!DisplayUtils.isActivityAlive(getActivity()))   return;

                MediaScannerConnection.scanFile(getActivity(), new String[] { file.getPath() }, null, null);

                editor.getBroadcastEvent().incrementPhotoSaveCount();
                DisplayUtils.runOnUiIfActive(getActivity(), new Runnable() {
                    @Override public void run()
                    {
                        saveButton.setEnabled(true);
                        shareButton.setEnabled(true);
                        customActionButton.setEnabled(true);
                        setLoading(false);

                        // With a null callback, onComplete is skipped too; only the controls and
                        // the loading state are restored.
                        if (callback != null) {
                            callback.onSaved(pathSave);
                            editor.onComplete(pathSave);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows or hides the loading container and the progress bar together, so the two never
     * disagree.
     */
    private void setLoading(boolean isLoading) {
        loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    /**
     * One entry in the tool list: the tool that opens an editor, its icon and label resources, and
     * an optional submenu. A non-null submenu makes a tap open that list instead of the tool.
     */
    private static class EditOptionItem
    {
        EditorPlugin tool;
        int iconRes, labelRes;
        ArrayList<EditOptionItem> submenu;

        EditOptionItem(EditorPlugin tool) {
            this(tool, null);
        }

        EditOptionItem(EditorPlugin tool, ArrayList<EditOptionItem> submenu) {
            // The icon resource is taken from getOrderIndex, which for EditOptionTool returns the
            // icon resource passed in.
            this(tool, tool.getOrderIndex(), tool.getLabelResId(), submenu);
        }

        EditOptionItem(EditorPlugin tool, int iconRes, int labelRes, ArrayList<EditOptionItem> submenu) {
            this.tool = tool;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.submenu = submenu;
        }
    }

    // wraps a built-in editing option as an editor tool
    private static class EditOptionTool implements EditorPlugin
    {
        /**
         * The option picks both the counter in deactivate and the fragment in getFragment.
         */
        private final EditOption option;
        private final int iconRes;
        private final int labelRes;
        private final PhotoEditorBroadcastEvent broadcastEvent;

        public EditOptionTool(EditOption option, int iconRes, int labelRes, PhotoEditorBroadcastEvent broadcastEvent) {
            this.option = option;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.broadcastEvent = broadcastEvent;
        }

        /**
         * Returns the icon resource, which the EditOptionItem constructor stores as the item's
         * icon.
         */
        @Override
        public int getOrderIndex() {
            return iconRes;
        }

        @Override
        public int getLabelResId() {
            return labelRes;
        }

        /**
         * Built-in options need no setup, so this does nothing; buildOptions only calls activate
         * on registered plugins.
         */
        @Override
        public void activate() {

        }

        /**
         * Built-in options are always offered; only registered plugins are filtered in
         * buildOptions.
         */
        @Override
        public boolean isAvailable(Context context) {
            return true;
        }

        /**
         * Called after a tap has handed the fragment to the editor, so each selection adds one to
         * that option's counter.
         */
        @Override
        public void deactivate() {
            // tally the selection of this fragment
            switch (option) {
                case Crop:
                    broadcastEvent.incrementNavigateToCropCount();
                    break;
                case Rotation:
                    broadcastEvent.incrementNavigateToRotateCount();
                    break;
                case Text:
                    broadcastEvent.incrementNavigateToTextCount();
                    break;
                case Adjust:
                    broadcastEvent.incrementNavigateToAdjustCount();
                    break;
                case ImageFilters:
                    broadcastEvent.incrementNavigateToFiltersCount();
                    break;
                case Stickers:
                    broadcastEvent.incrementNavigateToStickersCount();
                    break;
                case Vignette:
                    broadcastEvent.incrementNavigateToVignetteCount();
                    break;
                case AutoEnhance:
                    broadcastEvent.incrementNavigateToAutoEnhanceCount();
                    break;
                case Markup:
                    broadcastEvent.incrementNavigateToMarkupCount();
                    break;
                case TransformSubmenu:
                    broadcastEvent.incrementNavigateToTransformCount();
                    break;
                // Nothing is counted for None.
                case None:
                    break;
                // Reached only by an enum value not listed above.
                default:
                    throw new IllegalArgumentException("Invalid editor option");
            }
        }

        /**
         * Returns a new fragment on each call. TransformSubmenu and None fall through to the
         * exception, and TransformSubmenu is never asked because its item has a submenu.
         */
        @Override
        public @NonNull EditorViewFragmentBase getFragment() {
            switch (option) {
                case Crop:
                    return new CropFragment();
                case Rotation:
                    return new RotationFragment();
                case Text:
                    return new TextOverlayFragment();
                case Adjust:
                    return new ColorAdjustFragment();
                case ImageFilters:
                    return new FilterListFragment();
                case Stickers:
                    return new StickerEditFragment();
                case Vignette:
                    return new BrightnessFragment();
                case AutoEnhance:
                    return new AutoEnhanceFragment();
                case Markup:
                    return new MarkupFragment();
            }

            // Thrown for TransformSubmenu, None and any option without a case above.
            throw new IllegalArgumentException("Invalid editor option");
        }

        /**
         * The key is the enum constant's name, for example Crop.
         */
        @Override
        public @NonNull String getPluginKey() {
            return option.toString();
        }

        /**
         * Built-in options carry no extra data, so a new empty map is returned on each call.
         */
        @Override
        public @NonNull HashMap<String, Object> getPluginInfo()
        {
            return new HashMap<>();
        }
    }

    /**
     * Returns true only if a submenu was showing and the list switched back to the main options.
     */
    public boolean resetEditOptions() {
        return adapter.resetToMainOptions();
    }

    /**
     * Serves the option list shown in the RecyclerView; currentOptions points to one of the two
     * built lists, and switching lists means reassigning that reference.
     */
    private class EditOptionAdapter extends RecyclerView.Adapter {
        private ArrayList<EditOptionItem> mainOptions;
        private ArrayList<EditOptionItem> transformOptions;
        /**
         * Compared by reference in setItems, so switching to the list already shown is a no-op.
         */
        private ArrayList<EditOptionItem> currentOptions;

        /**
         * Builds both lists at once and starts on the main options; buildOptions calls
         * requireContext, so the fragment must be attached.
         */
        EditOptionAdapter()
        {
            buildOptions();
            currentOptions = mainOptions;
        }

        // helper for constructing an edit option with the given parameters
        private EditOptionItem createOption(EditOption fragmentType, int drawable, int label) {
            return new EditOptionItem(new EditOptionTool(fragmentType, drawable, label, editor.getBroadcastEvent()));
        }

        // helper for constructing an edit option with a submenu
        private EditOptionItem createSubmenuOption(EditOption fragmentType, int drawable, int label, ArrayList<EditOptionItem> submenu) {
            return new EditOptionItem(new EditOptionTool(fragmentType, drawable, label, editor.getBroadcastEvent()), submenu);
        }

        private void buildOptions()
        {
            // The capacities are only starting sizes; the list grows as plugins are added.
            mainOptions = new ArrayList<>(4);
            transformOptions = new ArrayList<>(2);

            transformOptions.add(createOption(EditOption.Crop, DrawableIds.cropIcon, StringIds.filterCropName));
            transformOptions.add(createOption(EditOption.Rotation, DrawableIds.rotationIcon, StringIds.rotation_view_name));
            // Order in the list is AutoEnhance, Transform and Filters, then each available plugin
            // in registry order, then Adjust, Stickers, Text, Markup and Vignette.
            mainOptions.add(createOption(EditOption.AutoEnhance, DrawableIds.autoEnhanceIcon, StringIds.auto_enhance));
            mainOptions.add(createSubmenuOption(EditOption.TransformSubmenu, DrawableIds.transformIcon, StringIds.transform, transformOptions));
            mainOptions.add(createOption(EditOption.ImageFilters, DrawableIds.filtersIcon, StringIds.image_filters));

            // add the registered plugin tools that are available
            for (EditorPlugin tool : PluginRegistry.getPlugins()) {
                RtLog2.warn(TAG, "Adding plugin tool id=" + tool.getPluginKey());

                // Plugins that report unavailable are logged and left out; available ones are
                // added and then activated.
                if (tool.isAvailable(requireContext())) {
                    mainOptions.add(new EditOptionItem(tool));
                    // Activation happens when the list is built, not when the tool is tapped;
                    // deactivate runs after each tap.
                    tool.activate();

                } else {
                    RtLog2.warn(TAG, "Plugin " + tool.getPluginKey() + " is not enabled!");
                }
            }

            // These options always come after the plugins.
            mainOptions.add(createOption(EditOption.Adjust, DrawableIds.adjustIcon, StringIds.adjust));
            mainOptions.add(createOption(EditOption.Stickers, DrawableIds.stickersIcon, StringIds.stickers));
            mainOptions.add(createOption(EditOption.Text, DrawableIds.textIcon, StringIds.filterTextName));
            mainOptions.add(createOption(EditOption.Markup, DrawableIds.markupIcon, StringIds.design_markup));
            mainOptions.add(createOption(EditOption.Vignette, DrawableIds.vignetteIcon, StringIds.vignette));

        }

        // switch the value of this adapter to a new list of edit options
        public boolean setItems(ArrayList<EditOptionItem> newItems)
        {
            // Notifies through the outer fragment's adapter field, which holds this adapter once
            // onCreateView has assigned it.
            if (currentOptions != newItems) {
                currentOptions = newItems;
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public int getItemCount() {
            // Counts whichever list is currently shown, main or submenu.
            return currentOptions.size();
        }

        public boolean resetToMainOptions() {
            return setItems(mainOptions);
        }

        // binds the option at this position to its holder
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates OptionViewHolder.
            OptionViewHolder optionHolder  = (OptionViewHolder) holder;
            optionHolder.bind(currentOptions.get(position));
        }

        // each holder contains a button that sets itself up based on the EditOption item at that position
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, as RecyclerView attaches the row itself.
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(LayoutIds.editOptionItem, parent, false);

            return new OptionViewHolder(view);
        }

        // this handles the setting of a tool
        private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private final Button button;
            /**
             * Replaced on each bind, so a recycled holder acts on the item it currently shows.
             */
            private EditOptionItem item;

            public OptionViewHolder(View view)
            {
                super(view);
                button = view.findViewById(ViewIds.optionButton);
                button.setOnClickListener(this);
            }

            /**
             * Puts the icon above the text, using the resources stored in the item.
             */
            void bind(EditOptionItem item)
            {
                this.item = item;
                // The icon is in the top slot of the compound drawables, with its intrinsic size.
                button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
                button.setText(item.labelRes);
            }

            /**
             * The fragment is handed to the editor first, then the selection is counted, and the
             * list is returned to the main options, so leaving a submenu happens only after a tool
             * is opened.
             */
            @Override
            public void onClick(View view) {
                // when the tool at this position is selected, update or navigate to a new fragment:
                if (item.submenu != null) {
                    // switch to the option's submenu
                    setItems(item.submenu);
                } else {
                    // ask the editor to select this fragment
                    editor.onEditOption(item.tool.getFragment());
                    // then tally the selection and return to the main options
                    item.tool.deactivate();
                    // After a main-list tool is tapped this returns false, since the list is
                    // already the main one.
                    resetToMainOptions();
                }
            }
        }
    }
}
