package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.util.IMPUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media4.ErrorMessages;
import app.media4.RtLog2;
import app.media4.StoryOptions;

/**
 * PhotoCollageViewer is a helper class for starting the Photo collage viewer activity.
 * The Photo collage activity opens a viewer where user can create collages from set of photos.
 */
public class PhotoCollageViewer {

    public enum CollageDisplayContext {
        COLLAGE,
        STICKER
    };

    public interface CollageViewingCompletionHandler {
        /**
         * Called when collage editor is closed.
         * @param photos List of MediaItems picked from collage
         * @param exception exception thrown while viewing collage
         */
        void onViewingCompleted(List<MediaItem> photos, Exception exception);
    }

    /**
     * Keys for the options map of createPhotoCollage; they are copied as-is into the options
     * bundle.
     */
    public static final String OPTION_SAVED_PHOTOS_DIRECTORY = "option_saved_photos_directory";
    public static final String OPTION_EXIT_COLLAGE_EDITOR_AFTER_SAVE = "option_exit_collage_editor_after_save";
    public static final String OPTION_SHOW_SMART_CENTER = "option_show_smart_center";
    public static final String OPTION_COLLAGE_DISPLAY_CONTEXT = "option_collage_display_context";
    public static final String OPTION_SAVE_FILE_NAME = "option_save_file_name";
    public static final String OPTION_SHOW_TOAST_AFTER_COLLAGE_SAVE = "option_show_toast_after_collage_save";

    /**
     * Holds the Activity when built from one; launchIntent casts it back in that case.
     */
    private Context context;
    private Fragment fragment;
    /**
     * requestCode and completionHandler describe the single pending request. A second
     * createPhotoCollage overwrites the first, and both are reset once a result is delivered.
     */
    private int requestCode = -1;
    private CollageViewingCompletionHandler completionHandler;

    public PhotoCollageViewer(Activity activity) {
        fragment = null;
        this.context = activity;
    }

    public PhotoCollageViewer(Fragment fragment) {
        this.fragment = fragment;
        // The context is taken once, here. A fragment that is not yet attached gives null.
        this.context = fragment.getContext();
    }

    private Intent buildIntent(List<MediaItem> photos, Map<String, Object> options) throws RealTimesException {

        Intent intent = new Intent(context, PhotoCollageActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));

        // process collage photos
        List<MediaItemProxy> photoProxies = new ArrayList<>();

        // photos must be non-null. Non-photo items are dropped without error.
        for(MediaItem mediaItem : photos) {
            if(mediaItem.getMediaType() == MediaType.PHOTO) {
                photoProxies.add(mediaItem.toProxy());
            }
        }

        // At least one photo must remain after filtering, so a list holding only videos fails
        // here.
        if(photoProxies.isEmpty()) {
            throw new RealTimesException("Create collage failed - collage must include at least a single photo.");
        }

        PhotoCollageProxy photoCollage = new PhotoCollageProxy(photoProxies);
        intent.putExtra("Story", photoCollage);

        // RT sdk version
        intent.putExtra("SDK_VERSION", "5.1.3");

        // standalone SDK flag
        intent.putExtra("SDK_STANDALONE", true);

        // process options bundle
        boolean hasSavedPhotosDirectoryOption = options.containsKey(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY);
        // The flag is a key check, so a key present with a null value counts as provided and its
        // null goes into the bundle.
        Bundle optionsBundle = new Bundle();

        // Each value must match its key's type: "option_return_intent" a Parcelable,
        // "option_collage_sticker_groups" an ArrayList of Parcelables such as StickerGroup,
        // anything else Serializable. A mismatch throws ClassCastException.
        for(String optionKey : options.keySet()) {

            // Parcelable options are stored as Parcelables, all others as Serializables
            if(optionKey.equals("option_return_intent")) {
                optionsBundle.putParcelable(optionKey, (Parcelable) options.get(optionKey));
            } else if(optionKey.equals("option_collage_sticker_groups")) {
                optionsBundle.putParcelableArrayList(optionKey, (ArrayList<? extends Parcelable>) options.get(optionKey));
            }else {
                optionsBundle.putSerializable(optionKey, (Serializable) options.get(optionKey));
            }
        }

        // If client did not provide save location, use a default directory
        if(!hasSavedPhotosDirectoryOption) {
            // A temporary map is used because prepareSharedDirectory works on a map under a key.
            // The value is read back afterwards, so whatever it stored there is what gets bundled.
            Map<String, Object> tempOptions = new HashMap<>();
            tempOptions.put(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY, IMPUtil.getCacheSubdirectory("rtsdk/saved_collages"));
            StoryOptions.prepareSharedDirectory(tempOptions, PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY, false);

            Serializable outputDirectory = (Serializable)tempOptions.get(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY);

            optionsBundle.putSerializable(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY, outputDirectory);
        }

        // pass options bundle to collage viewer activity
        intent.putExtra("optionsBundle", optionsBundle);

        return intent;
    }


    private void launchIntent(Intent photoCollageIntent) throws RealTimesException {
        try {
            // fragment is null only for the Activity constructor, so this cast holds there.
            if(fragment == null) {
                ((Activity)context).startActivityForResult(photoCollageIntent, requestCode);
            } else {
                fragment.startActivityForResult(photoCollageIntent, requestCode);
            }

        } catch (Throwable t) {
            RealTimesException rte = new RealTimesException("Failed to start collage viewer");
            rte.initCause(t);

            throw rte;
        }
    }


    /**
     * Starts the Photo Collage activity
     * @param photos The list of photos for creating a collage
     * @param options The createCollage options @see PhotoCollageActivity for available options
     * @param requestCode the request code for identifying the results in activity result
     * @param handler The CollageViewingCompletionHandler to be called after collage is closed
     * @throws RealTimesException sdk error
     */
    public void createPhotoCollage(List<MediaItem> photos, Map<String, Object> options, int requestCode, CollageViewingCompletionHandler handler) throws RealTimesException {

        // Checked before the request state is stored, so a bad key leaves any earlier pending
        // request intact.
        RealTimesSDK.validateKey();

        // If option validation or intent building throws below, these new values stay stored
        // although nothing was launched.
        this.requestCode = requestCode;
        this.completionHandler = handler;

        StoryOptions.validateOptions(options);

        Intent photoCollageIntent = buildIntent(photos, options);
        RtLog2.debug("PhotoCollageViewer", "SDK Version: 5.1.3");
        launchIntent(photoCollageIntent);
    }

    /**
     * Checks whether the response code is related to collage and transform the result to completion handler callback
     * @param requestCode request code
     * @param resultCode result code
     * @param data result data
     * @return true if result belongs to createCollage method of the SDK.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes are left to the caller.
        if(this.requestCode != requestCode) {
            return false;
        }

        Exception error = null;

        // Any code other than RESULT_OK, cancel included, becomes an error. An unmapped code gets
        // the generic message.
        if (resultCode != Activity.RESULT_OK) {

            // request failed or was canceled
            String errorMessage = ErrorMessages.errorMessages.get(resultCode);

            if(errorMessage == null) {
                errorMessage = "RealTimes player returned unknown error";
            }

            error = new RealTimesException(errorMessage);
        }

        PhotoCollageViewerResponse response = null;

        if (error == null) {

            // A result that cannot be parsed goes to the handler as its exception, not to the
            // caller.
            try {
                response = new PhotoCollageViewerResponse(data);
            } catch (Exception e) {
                error = e;
            }
        }

        List<MediaItem> collagePhotos = null;
        if(response != null) {
            collagePhotos = response.getSavedCollagePhotoItems();
        } else {
            // On any error the handler gets an empty list, not null.
            collagePhotos = new ArrayList<>();
        }

        // finally clears the pending state even when the handler throws; that exception still
        // reaches the caller.
        try {

            //Note: in case handler crashes to ensure code after will run
            if (completionHandler != null) {
                completionHandler.onViewingCompleted(collagePhotos, error);
            }
        } finally {
            this.requestCode = -1;
            this.completionHandler = null;
        }

        return true;
    }

}
