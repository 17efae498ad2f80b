/*
 * Android implementation of the media helpers. It looks up or inserts MediaStore rows for files,
 * reads audio tags and video durations, decodes, scales, crops, rotates and saves bitmaps as JPEG
 * thumbnails, and finds storage volumes, DCIM folders and their subfolders. Queries and resources
 * go through the Context held by the instance, except where a method takes its own Context.
 * Thumbnail creation follows one path: get a bitmap (provider thumbnail, video frame, two-pass
 * sampled decode or Glide load), scale it, record its size on the ScaleFactor, then write it to
 * the path that ScaleFactor names. Storage discovery feeds DCIM discovery, which feeds the
 * recursive subfolder scan, and most short overrides at the end forward to the public methods
 * above them.
 */
package app.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.ethiotelecom.androidsync.R;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Logger;
import com.gallavio.util.Storage;
import com.gallavio.util.MediaFileManager;
import com.gallavio.util.MediaFolder;
import com.gallavio.util.Pair2;
import com.gallavio.util.StringUtil;
import com.google.common.collect.Sets;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;

import app.dialog.PlatformEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds no state besides the Context and the static duration flag, so one instance can serve many
 * calls; that flag is shared by every instance.
 */
public class AndroidMediaUtils extends BaseMediaUtils implements MediaFileManager {
    private final static String TAG_LOG= "AndroidMediaUtils";

    /**
     * Source of the ContentResolver, resources, cache dir and Glide requests; the public id,
     * duration and thumbnail methods check it and throw IllegalStateException when it is null.
     */
    private final Context context;
    /**
     * Directory names skipped by the DCIM scan; isScannableDirectory lowercases a name before the
     * lookup, so "Screenshots" or "FACEBOOK" are skipped as well.
     */
    private static final Set<String> excludedFolderNames = Sets.newHashSet("facebook",
            "screenrecorder", "screenshots");

    // Turned off once a duration lookup finds nothing, so later lookups skip the retry waits
    private static boolean durationQueryEnabled = true;

    public AndroidMediaUtils(Context context) {
        this.context = context;
    }

    private static String invalidVideoBitmapMessage() { return "Invalid video bitmap, it's null"; }

    private static String cannotScaleBitmapMessage() {
        return "Cannot scale bitmap";
    }

    private static String streamFallbackMessage(String uri) {
        return "Stream cannot be opened as a uri" + uri + " trying the fallback as a file ";
    }

    private static String uriResolveFallbackMessage(Exception e) {
        return "unable to resolve uri for a file using file provider, got exception " + e + " " + e.getMessage() + ", trying using the contentprovider ";
    }

    private static String insertFileFailedMessage() {
        return "Failed to insert item to files media store";
    }

    private static String nullCursorUriMessage() {
        return "Null cursor for gived uri";
    }

    /**
     * Keeps first-seen order while dropping duplicates; Vector.contains is a linear scan over the
     * few storage paths passed here.
     */
    private void addIfAbsent(Vector<String> container, String path) {
        if (!container.contains(path)) {
            container.add(path);
        }
    }


    private static String noItemsMessage() {
        return "No items for given uri";
    }

    /**
     * Largest power of two that still keeps the sampled size at or above the request on both
     * sides.
     */
    private int computeSampleSize(BitmapFactory.Options options,
                                  int reqWidth,
                                  int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles while halving once more still leaves both sides at or above the request.
        // Example: 4000x3000 with 500x500 requested goes 1, 2, 4 and stops because 3000/4/2 = 375
        // is below 500, so the decode is 1000x750.
        while ((width/inSampleSize)/2 >= reqWidth && (height/inSampleSize)/2 >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static String durationFoundMessage(Uri uri, long duration) {
        return "Found duration for video " + uri + ": " + duration;
    }

    /**
     * Depth-first listing of the directories below root, each parent path before its own
     * subfolders; root itself is never added. A child is listed only if it passes
     * isScannableDirectory at depth + 1, so with depth 0 and maxDepth 5 the result reaches four
     * levels down.
     */
    private Vector<String> listSubdirectories(File root, int depth, int maxDepth) {
        Vector<String> result = new Vector<>();
        if (isScannableDirectory(root, depth, maxDepth)) {
            // listFiles returns null for an unreadable directory or an I/O error, which leaves
            // that branch empty instead of failing the scan.
            File[] children = root.listFiles(File::isDirectory);
            if (children != null) {
                for (File child : children) {
                    if (isScannableDirectory(child, depth + 1, maxDepth)) {
                        result.add(child.getPath());
                        result.addAll(listSubdirectories(child, depth + 1, maxDepth));
                    }
                }
            }
        }
        return result;
    }

    private static String durationRetryMessage(int count) {
        return "Waiting some time before a new recalculation of video duration " + count;
    }

    /**
     * Reads only the header: with inJustDecodeBounds no pixels are allocated and
     * outWidth/outHeight carry the size, which BitmapFactory sets to -1 when the file cannot be
     * decoded.
     */
    private static Pair2<Integer, Integer> readImageBounds(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Pair2<>(options.outWidth, options.outHeight);
    }

    private static String durationFailedMessage() {
        return "Failed to retrieve video duration";
    }

    private static String durationQueryMessage() {
        return "Cannot get videos duration, avoid multiple queries";
    }

    /**
     * Strips the directory and the last extension, e.g. "/sdcard/Music/song.mp3" gives "song"; the
     * name must contain a '.' after the last '/', otherwise substring throws.
     */
    private String fileNameWithoutExtension(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    /**
     * May insert a MediaStore row as a side effect; returns null only when neither volume yields a
     * uri.
     */
    private Uri getMediaUriForFile(File file, Context context) {
        Uri ret = queryFileUriAcrossVolumes(file, context);
        if (ret != null) {
            Logger.debugWith(TAG_LOG, () -> resolvedUriMessage(ret));
            return ret;
        }
        Logger.info(TAG_LOG, () -> unresolvedContentUriMessage());
        return null;
    }

    private static String resolvedUriMessage(Uri uri) {
        return "resolved content uri to " + uri;
    }

    private static String unresolvedContentUriMessage() {
        return "unable to resolve content uri for given file, returning null";
    }

    private static String thumbnailNewApiMessage(String path) {
        return "Try to obtain a video thumbnail with newer API 8 way for file " + path;
    }

    private static String thumbnailFallbackMessage() {
        return "Cannot create video thumbnail, back to previous way";
    }

    private static String requireVideoIdMessage(String path) {
        return "Requiring id for video thumbnail " + path;
    }

    private static String videoIdNotFoundMessage(String path) {
        return "Cannot find id for file " + path;
    }

    /**
     * Tries "external" first; since getOrInsertFileUri inserts a row for an existing file that has
     * none, "internal" is only reached when the external lookup and insert both give nothing.
     */
    private Uri queryFileUriAcrossVolumes(File file, Context context) {
        List<String> volumeNames = Arrays.asList("external", "internal");
        for (String volumeName : volumeNames) {
            Uri uri = getOrInsertFileUri(file, context, volumeName);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private static String videoProviderIdMessage(long id) {
        return "Video Media Provider id is " + id;
    }

    /**
     * Rounds half up before truncating: 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, giving 26
     * px; 10 dp at density 2 is 20.5, giving 20 px.
     */
    public int dpToPx(int dp) {
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    /**
     * Runs one members query per genre and returns the map value (the genre name from
     * loadGenreMap) for the first genre listing this exact path. HashMap iteration order is
     * unspecified, so for a file in several genres any one of them may be returned; null when none
     * match or the map is empty.
     */
    private String findGenreIdForFile(File file, HashMap<String, String> genreMap) {
        for (String genreId : genreMap.keySet()) {
            try (Cursor genreMemberCursor = context.getContentResolver().query(
                    genreMembersUri(genreId),
                    new String[]{MediaStore.Audio.Media.DATA},
                    MediaStore.Audio.Media.DATA + " = ?",
                    new String[]{file.getPath()},
                    null
            )) {
                if (genreMemberCursor != null && genreMemberCursor.getCount() != 0) {
                    return genreMap.get(genreId);
                }
            }
        }
        return null;
    }

    private static String nullVideoBitmapMessage() {
        return "Invalid video bitmap, it's null";
    }

    // Returns the _ID of the first genre listing the given audio id, or null when there is none
    private String findGenreIdForAudio(String audioId) {
        // The id string comes from an _ID column; Integer.parseInt throws NumberFormatException on
        // anything non-numeric, which getMusicMetadataForUri catches as a Throwable.
        try (Cursor genreCursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(audioId)),
                new String[]{MediaStore.Audio.Genres._ID}, null, null, null)) {
            if (genreCursor != null && genreCursor.moveToFirst()) {
                return genreCursor.getString(0);
            }
        }
        return null;
    }


    /**
     * Builds an id-to-name map of every genre on the external volume; the map stays empty when the
     * query returns no rows or a null cursor.
     */
    private HashMap<String, String> loadGenreMap() {
        String[] projection = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME };

        HashMap<String, String> genreMap = new HashMap<String, String>();

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null
        )) {
            // moveToFirst is false for an empty result, so the do-while only runs while a row is
            // current.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    genreMap.put(id, name);
                } while(cursor.moveToNext());
            }
        }
        return genreMap;
    }

    private static String externalStorageGuessMessage(String path) {
        return "guessing path of external storages: found " + path;
    }


    private static String externalStorageGuessFailMessage() {
        return "unable to guess external sd card path.";
    }

    /**
     * Always asks for the MICRO_KIND image thumbnail whatever size is requested, then scales it;
     * returns null when the image has no MediaStore id or no thumbnail.
     */
    private Bitmap getImageThumbnailFromProvider(Context context, String filePath, int width, int height) {
        Logger.debugWith(TAG_LOG, () -> requireImageIdMessage(filePath));
        long imageId = getMediaIdForFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath);
        if (-1 == imageId) {
            Logger.debugWith(TAG_LOG, () -> imageIdNotFoundMessage(filePath));
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        Logger.debugWith(TAG_LOG, () -> imageProviderIdMessage(imageId));

        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (bitmap == null) {
            Logger.debugWith(TAG_LOG, () -> invalidVideoBitmapMessage());
            return null;
        }

        return scaleBitmapToFit(bitmap, width, height);
    }

    private static String bitmapDecodeFallbackMessage(String file) {
        return "Something went wrong in bitmap decoding. Using the original bitmap " + file;
    }

    private static String metadataFileMessage(File file) {
        return "Cannot find metadata from file: " + file;
    }

    // Opens the given string as a content uri, falling back to a plain file path
    private InputStream openInputStreamForUri(String uri, Context context) throws IOException {
        // Any exception from parsing or opening, such as a plain path with no provider behind it,
        // sends the same string to FileConnection; an IOException from that fallback reaches the
        // caller.
        InputStream in = null;
        try {
            Uri contentUri = Uri.parse(uri);
            in = context.getContentResolver().openInputStream(contentUri);
        } catch (Exception e) {
            Logger.debugWith(TAG_LOG, () -> streamFallbackMessage(uri));
            FileConnection fileConn = new FileConnection(uri);
            in = fileConn.openInputStream();
        }
        return in;
    }

    private static String metadataUriMessage(Uri audioUri) {
        return "Cannot find metadata from uri: " + audioUri;
    }


    /**
     * Looks the absolute path up in the Files collection of the given volume and returns that
     * volume's uri plus the first matching _ID. With no match, an existing file gets a new row
     * holding only its DATA path and the uri insert returns; a missing file, or an insert that
     * throws, gives null.
     */
    private Uri getOrInsertFileUri(File file, Context context, String volume) {
        String filePath = file.getAbsolutePath();
        Uri retUri = null;
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri(volume),
            new String[] { MediaStore.Files.FileColumns._ID },
            MediaStore.Files.FileColumns.DATA + "=? ",
            new String[] { filePath }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int fileId = cursor.getInt(idIndex);
                // Example: _ID 42 on "external" gives the external Files content uri with "/42"
                // appended.
                retUri = Uri.withAppendedPath(MediaStore.Files.getContentUri(volume), "" + fileId);
            }
            else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                try {
                    // Any Throwable from insert is logged and becomes null, so
                    // queryFileUriAcrossVolumes moves on to the next volume.
                    retUri = resolver.insert(MediaStore.Files.getContentUri(volume), values);
                } catch (Throwable e) {
                    Logger.errorWithCause(TAG_LOG, () -> insertFileFailedMessage(), e);
                    return null;
                }
            }
        }
        return retUri;
    }


    private static String readItemIdMessage(String path) {
        return "readItemIdFromMediaProvider: " + path;
    }

    /**
     * Frame-based video thumbnail: MINI_KIND when both sides exceed 96 px, MICRO_KIND otherwise,
     * e.g. 200x150 gets MINI and 96x96 gets MICRO. If no frame can be extracted, the MediaStore
     * thumbnail is tried instead; either result is scaled.
     */
    private Bitmap createVideoThumbnailByFrame(Context context, String filePath, int reqWidth, int reqHeight) {
        int kind = (reqWidth > 96 && reqHeight > 96) ?
                MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
        Logger.traceWith(TAG_LOG, () -> thumbnailNewApiMessage(filePath));
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        if (bitmap == null) {
            Logger.debugWith(TAG_LOG, () -> thumbnailFallbackMessage());
            return getVideoThumbnailFromProvider(context, filePath, reqWidth, reqHeight);
        }

        return scaleBitmapToFit(bitmap, reqWidth, reqHeight);
    }

    private static String nullCursorFileMessage(String path) {
        return "Null cursor for file " + path;
    }


    /**
     * Same size rule as the frame path, but it needs the video's MediaStore id, so a file not yet
     * indexed gives null.
     */
    private Bitmap getVideoThumbnailFromProvider(Context context, String filePath, int reqWidth, int reqHeight) {
        Logger.debugWith(TAG_LOG, () -> requireVideoIdMessage(filePath));
        long videoId = getMediaIdForFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath);
        if (-1 == videoId) {
            Logger.debugWith(TAG_LOG, () -> videoIdNotFoundMessage(filePath));
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        Logger.debugWith(TAG_LOG, () -> videoProviderIdMessage(videoId));


        int kind = (reqWidth > 96 && reqHeight > 96) ?
                MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, kind, null);
        if (bitmap == null) {
            Logger.debugWith(TAG_LOG, () -> nullVideoBitmapMessage());
            return null;
        }

        return scaleBitmapToFit(bitmap, reqWidth, reqHeight);
    }

    private static String refreshProviderMessage(String path) {
        return "refreshMediaProvider: " + path;
    }

    // Each app-specific external files dir lies four levels below the root of its storage volume
    private Collection<String> getAppExternalStorageRoots() {
        List<String> roots = new ArrayList<>(0);
        try {
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            // getExternalFilesDirs reports null for a volume that is not available, and such
            // entries are skipped.
            for (File dir : dirs) {
                if (dir != null) {
                    // Climbs four parents from the app files dir, e.g.
                    // /storage/emulated/0/Android/data/<package>/files becomes
                    // /storage/emulated/0.
                    String path = dir.getParentFile().getParentFile().getParentFile().getParentFile().getPath();
                    roots.add(path);
                    Logger.debugWith(TAG_LOG, () -> externalStorageGuessMessage(path));
                }
            }
        } catch (Exception e) {
            // A null parent or any other exception ends the loop; the roots collected before it
            // are still returned.
            Logger.info(TAG_LOG, () -> externalStorageGuessFailMessage());
        }
        return roots;
    }

    private static String requestScanMessage(String path) {
        return "Requesting scan for file " + path;
    }

    private String formatDimensions(int width, int height) {
        return "(" + width + ", " + height + ")";
    }

    private static String scanFailMessage() {
        return "Cannot to scan file";
    }

    /**
     * Usable means a bitmap is present and not yet recycled; the drawable itself must be non-null.
     */
    public static boolean isBitmapUsable(BitmapDrawable drawable){
        return drawable.getBitmap() != null && !drawable.getBitmap().isRecycled();
    }



    private static String resizeImageMessage(String imagePath, ScaleFactor scaleFactor, int targetWidth, int targetHeight, Context context) {
        return "Resizing image " + imagePath
                + " to destination " + scaleFactor.getName()
                + " with new size " + targetWidth + "x" + targetHeight
                + " with context:" + context
                + " api level:" + Build.VERSION.SDK_INT;
    }

    /**
     * Rejects depth at or beyond maxDepth first, then anything null, not a directory, hidden,
     * dot-prefixed, or named like an entry of excludedFolderNames in any letter case.
     */
    private boolean isScannableDirectory(File file, int depth, int maxDepth) {
        if (depth >= maxDepth) {
            return false;
        }
        return file != null && file.isDirectory() && !file.isHidden() &&
            !file.getName().startsWith(".") && !excludedFolderNames.contains(file.getName().toLowerCase());
    }

    private static String streamDecodedMessage() {
        return "Stream decoded to bitmap";
    }

    // Loads the bitmap through Glide and reports it to the emitter
    private void loadBitmapWithGlide(Uri uri, int reqWidth, int reqHeight, MaybeEmitter<Bitmap> emitter) throws Throwable {
        // fitCenter with the target's size makes Glide scale the bitmap to fit inside reqWidth x
        // reqHeight with its aspect ratio kept; the target then completes the emitter.
        Glide.with(context).asBitmap().load(uri).fitCenter().into(new BitmapTarget(this, reqWidth, reqHeight, emitter));
    }

    private static String noResizeNeededMessage() {
        return "picture does not need to be resized";
    }

    private static String thumbnailFailMessage() {
        return "Failed to generate thumbnail bitmap";
    }

    private static String thumbnailCreateFailMessage() {
        return "Cannot create image thumbnail";
    }

    private static String videoFrameMessage(String videoPath, ScaleFactor scaleFactor, int width, int height) {
        return "Creating frame from video " + videoPath + " to destination " + scaleFactor.getName()
                + " with new size " + width + "x" + height;
    }

    private static String outOfMemoryMessage() {
        return "OutOfMemoryError";
    }

    private static String coverArtFailMessage() {
        return "Failure while trying to display cover art";
    }

    private static String rotatingMessage(int orientation) {
        return "Rotating image of " + orientation;
    }

    private static String saveToFileMessage(String path) {
        return "saveToFile: " + path;
    }

    private static String nullSourceBitmapMessage() {
        return "Cannot save image, null source bitmap";
    }

    private static String dcimRootEmptyMessage() {
        return "DCIM directories not found because root path is empty";
    }

    private static String nullDestFileMessage() {
        return "Cannot save image, null destination file";
    }

    private static String dcimNotFoundForPathsMessage() {
        return "DCIM directories not found for the given paths";
    }

    private static String saveFileFailMessage() {
        return "Cannot save file";
    }

    private static String dcimCreatingMessage() {
        return "DCIM directory was not found, creating it";
    }

    // Decodes the centre region of the image, cropping the side that exceeds the expected ratio
    public static Bitmap decodeCenterCropRegion(String filePath, float expectedRatio, int sampleSize) {
       // The crop rectangle is computed in full-resolution pixels from a header-only decode;
       // sampleSize only shrinks the decoded region afterwards.
       Pair2<Integer, Integer> bounds = readImageBounds(filePath);
        int width = bounds.getLeft();
        int height = bounds.getRight();
        float ratio = ((float) width) / height;

        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        // Too wide: keep the full height and trim equal amounts from left and right. Example:
        // 4000x2000 (ratio 2) with expectedRatio 1.5 gives xNew 3000, offset 500, columns
        // 500..3500.
        if (ratio > expectedRatio) {
            top = 0;
            bottom = height;
            float xNew = Math.round(expectedRatio * height);

            float offset = 0.5f * (width - xNew);
            left = offset;
            right = width - offset;
        }
        else if (ratio < (1/expectedRatio)) {
            // Too tall compared with 1/expectedRatio: keep the full width and trim top and bottom.
            // Example: 1000x3000 with expectedRatio 1.5 is 0.33 < 0.67, so yNew is 1500, offset
            // 750, rows 750..2250. Images between the two ratios are decoded whole.
            left = 0;
            right = width;
            float yNew = Math.round((expectedRatio) * width);

            float offset = 0.5f * (height - yNew);
            top = offset;
            bottom = height - offset;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inSampleSize = sampleSize;
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(filePath, false);
            Rect cropRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            Bitmap croppedBitmap;
            try {
                croppedBitmap = regionDecoder.decodeRegion(cropRect, options);
            } finally {
                // Recycling in finally frees the decoder's native resources even when decodeRegion
                // throws.
                regionDecoder.recycle();
            }
            return croppedBitmap;
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> bitmapDecodeFallbackMessage(filePath), e);
            // Any failure while opening the decoder or decoding the region falls back to decoding
            // the whole file with the same sample size, which can still return null.
            return BitmapFactory.decodeFile(filePath, options);
        }
    }

    private static String dcimSearchFailedMessage(String path) {
        return "Cannot find DCIM directory from " + path;
    }

    /**
     * Prefers the CD track number stored in the media's own tags; returns defaultValue (the
     * MediaStore TRACK value passed by the caller) when the tag is missing or when setting the
     * source or reading throws. The retriever is released in finally before either return.
     */
    private String extractTrackNumberFromUri(Uri audioUri, String defaultValue) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, audioUri);
                String extractedTrack = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

                if (extractedTrack != null) {
                    String track = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    return track;
                }
            } finally {
                metadataRetriever.release();
            }
            return defaultValue;
        } catch (Throwable e) {
            Logger.info(TAG_LOG, () -> metadataUriMessage(audioUri));
            return defaultValue;
        }
    }

    private static String dcimNotFoundFromPathMessage(String rootPath) {
        return "Cannot find DCIM directory from " + rootPath;
    }


    /**
     * Path-based twin of extractTrackNumberFromUri, with the same default and release rules.
     */
    private String extractTrackNumberFromFile(File file, String defaultValue) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(file.getPath());
                String extractedTrack = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

                if (extractedTrack != null) {
                    String track = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    return track;
                }
            } finally {
                metadataRetriever.release();
            }
            return defaultValue;
        } catch (Throwable e) {
            Logger.info(TAG_LOG, () -> metadataFileMessage(file));
            return defaultValue;
        }
    }

    private static String dcimNotFoundInfoMessage(String path) {
        return "DCIM directory not found from " + path;
    }

    /**
     * Appends "/<id>/members" to the external genres uri, giving the collection of that genre's
     * tracks.
     */
    private Uri genreMembersUri(String genreId) {
        return Uri.parse(MediaStore.Audio.Genres .EXTERNAL_CONTENT_URI + "/"+ genreId + "/members");
    }

    private static String dcimRootEmptyNoPathMessage() {
        return "DCIM directory not found because root path is empty";
    }



    private static String foundDcimMessage(String path) {
        return "Found DCIM directory: " + path;
    }


    /**
     * Returns the _ID of the first row whose DATA column equals filePath exactly, or -1 when there
     * is none or the cursor is null; try-with-resources closes the cursor on every path.
     */
    private long queryMediaItemId(Uri collection, Context context, String filePath) {
        Logger.debugWith(TAG_LOG, () -> readItemIdMessage(filePath));

        String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[] { filePath };
        try (Cursor cursor = context.getContentResolver().query(collection, projection, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    return id;
                }
            } else {
                Logger.debugWith(TAG_LOG, () -> nullCursorFileMessage(filePath));
            }
            return -1;
        }
    }

    private static String mediaItemIdMessage(String path) {
        return "getMediaItemIdFromProvider: " + path;
    }

    /**
     * Connects a MediaScannerConnection without a client, waits a fixed 200 ms for the connect to
     * finish, and requests the scan only if the connection is up by then; otherwise no scan is
     * requested. The connection is disconnected in finally either way.
     */
    public void scanFileWithMediaScanner(Context context, final String thumbnailPath) {
        MediaScannerConnection scanner = null;
        try {
            Logger.traceWith(TAG_LOG, () -> refreshProviderMessage(thumbnailPath));
            scanner = new MediaScannerConnection(context, null);
            scanner.connect();
            try {
                // connect returns before the service is bound, so isConnected is only checked
                // after this pause; an interrupt just shortens the wait.
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (scanner.isConnected()) {
                Logger.debugWith(TAG_LOG, () -> requestScanMessage(thumbnailPath));
                scanner.scanFile(thumbnailPath, null);
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> scanFailMessage(), e);
        } finally {
            if (scanner != null) {
                scanner.disconnect();
            }
        }
    }

    private static String foundIdMessage(long id, String path) {
        return "Found id " + id + " for file " + path;
    }

    /**
     * Treats MediaStore's "<unknown>" placeholder and "0" as missing; null passes through as null.
     */
    private String nullIfUnknown(String s) {
        boolean isUnknown = "<unknown>".equals(s);
        boolean isZero = "0".equals(s);
        if (isUnknown || isZero) {
            return null;
        }
        return s;
    }


    private static String musicMetadataFileMessage(File file) {
        return "Searching music metadata of file " + file;
    }


    /**
     * Keeps the requested width for landscape bitmaps and derives the height, otherwise keeps the
     * requested height and derives the width, so the aspect ratio is kept. Example: 640x480 with
     * 96x96 gives 96x72, and 480x640 gives 72x96. If integer division brings a side to 0,
     * createScaledBitmap throws and null is returned.
     */
    private Bitmap scaleBitmapToFit(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null) {
            return null;
        }
        try {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                reqHeight = bitmap.getHeight() * reqWidth / bitmap.getWidth();
            }
            else {
                reqWidth = bitmap.getWidth() * reqHeight / bitmap.getHeight();
            }

            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Cannot resize bitmap to new size " + reqWidth + "x" + reqHeight, e);
            return null;
        }
    }

    private static String metadataOfFileMessage(Storage.FileInfo fileInfo) {
        return "Metadata of the file " + fileInfo.path +
                ": " + fileInfo.mimeType + ", " +
                fileInfo.title + ", " +
                fileInfo.artist + ", " +
                fileInfo.album + ", " +
                fileInfo.checksum;
    }


    /**
     * Rotates by the given degrees; createBitmap with the matrix sizes the result to the rotated
     * bounds, so 90 on 1000x750 gives 750x1000. The input is recycled, so callers must use only
     * the returned bitmap; orientation 0 returns the input untouched.
     */
    private Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        if (orientation != 0) {
            Logger.traceWith(TAG_LOG, () -> rotatingMessage(orientation));
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            bitmap.recycle();
            return rotatedBitmap;
        }

        return bitmap;
    }

    private static String musicMetadataUriMessage(Uri audioUri) {
        return "Searching music metadata for uri " + audioUri;
    }

    /**
     * Writes JPEG at quality 50 through FileConnection, and try-with-resources closes the stream.
     * Returns false for a null bitmap, an empty path or an IOException; true means no IOException
     * occurred while opening, writing or closing.
     */
    private boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        Logger.traceWith(TAG_LOG, () -> saveToFileMessage(filePath));
        if (bitmap == null) {
            Logger.debugWith(TAG_LOG, () -> nullSourceBitmapMessage());
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            Logger.debugWith(TAG_LOG, () -> nullDestFileMessage());
            return false;
        }

        FileConnection sourceFc = new FileConnection(filePath);
        try (OutputStream os = sourceFc.openOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> saveFileFailMessage(), e);
            return false;
        }
        return true;
    }

    private static String musicInfoErrorMessage() {
        return "Error getting music info";
    }


    /**
     * Same aspect-keeping rule as scaleBitmapToFit but with no null check or catch; e.g. a
     * 1000x750 decode with 500x500 requested becomes 500x375.
     */
    private Bitmap scaleBitmapDirect(Bitmap sourceBitmap, int desiredWidth, int desiredHeight) {
        int scaledWidth = desiredWidth;
        int scaledHeight = desiredHeight;
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            scaledHeight = sourceBitmap.getHeight() * desiredWidth / sourceBitmap.getWidth();
        }
        else {
            scaledWidth = sourceBitmap.getWidth() * desiredHeight / sourceBitmap.getHeight();
        }

        return Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);
    }

    private static String requireImageIdMessage(String path) {
        return "Requiring id for image thumbnail " + path;
    }

    // Keeps the part before a "/" or "\" separator, otherwise cuts the prefix up to the first '0'
    private String normalizeTrackNumber(String track) {
        // Null or empty input gives null, which also guards charAt(0) below.
        if (track == null || track.equals("")) {
            return null;
        }

        // Example: "3/12" gives "3", and "3\12" also gives "3".
        if (track.contains("/")) {
            return track.substring(0, track.indexOf("/"));
        }
        else if (track.contains("\\")) {
            return track.substring(0, track.indexOf("\\"));
        }

        // The loop stops just after the first '0' or at the end: "05" ends with i = 1 and gives
        // "5"; "12" and "10" end with i equal to the length and are returned unchanged.
        boolean fromBeginning = true;
        int i = 0;
        do {
            if (track.charAt(i) == '0') {
                fromBeginning = false;
            }

            i++;
        }
        while ((i < track.length()) && fromBeginning);
        return (i != track.length())? track.substring(i) : track;
    }


    private static String imageIdNotFoundMessage(String filePath) {
        return "Cannot find id for file " + filePath;
    }

    private static String imageProviderIdMessage(long imageId) {
        return "Image Media Provider id is " + imageId;
    }


    public Bitmap getAlbumCoverBitmap(String audioUri) {
        if (Logger.isLoggable(2)) {
            Logger.debug(TAG_LOG, "Searching album cover for file " + audioUri);
        }
        if (StringUtil.isBlank(audioUri)) {
            return null;
        }
        try {
            String filePath = (audioUri.contains("file://"))? audioUri.replace("file://", "") : audioUri;
            ContentResolver r = context.getContentResolver();
            String[] projection = {MediaStore.Audio.Media.ALBUM_ID};
            String audioSelection = MediaStore.Audio.Media.DATA + " = ?";
            String[] args = {filePath};
            Cursor ridcursor = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, audioSelection, args, null);
            int albumId = -1;
            if (ridcursor.moveToFirst()) {
                int columnIndex = ridcursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                albumId = ridcursor.getInt(columnIndex);
            }
            ridcursor.close();

            if (albumId == -1) {
                if (Logger.isLoggable(2)) {
                    Logger.debug(TAG_LOG, "No cover art matches album");
                }
                return null;
            }
            // The album id is appended as the last segment of the albumart uri.
            Uri uriCover = ContentUris.withAppendedId(Uri
                    .parse("content://media/external/audio/albumart"), albumId);

            InputStream in2 = null;
            try {
                in2 = r.openInputStream(uriCover);
                // The stream is decoded here and closed in finally whether decoding succeeds or
                // not.
                return new BitmapDrawable(in2).getBitmap();
            } catch (IOException e) {
                if (Logger.isLoggable(2)) {
                    Logger.debug(TAG_LOG, "Cannot find cover for album: " + albumId);
                }
                return null;
            } finally {
                if (in2 != null) {
                    try {
                        in2.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Throwable t) {
            Logger.info(TAG_LOG, () -> coverArtFailMessage());
            return null;
        }
    }


    /**
     * Collects a DCIM path for each root and skips roots that give a blank result; the two log
     * messages only tell an empty input apart from roots that all failed. getDcimDirectory may
     * create folders along the way.
     */
    public Vector<String> getDcimDirectories(Vector<String> rootPaths) {
        Vector<String> result = new Vector<>();
        if (rootPaths != null && rootPaths.size() > 0) {
            for (String rootPath : rootPaths) {
                String dcimPath = getDcimDirectory(rootPath);
                if(StringUtil.isNotBlank(dcimPath)){
                    result.add(dcimPath);
                }
            }
        }
        if(result.size()==0){
            if(rootPaths == null || rootPaths.size() == 0){
                Logger.debugWith(TAG_LOG, () -> dcimRootEmptyMessage());
            }else{
                Logger.debugWith(TAG_LOG, () -> dcimNotFoundForPathsMessage());
            }
        }
        return result;
    }

    // Finds the DCIM folder under the root, creating it and its Camera folder when missing
    public String getDcimDirectory(String rootPath) {
        String foundDcim = null;
        if(StringUtil.isBlank(rootPath)){
            Logger.debugWith(TAG_LOG, () -> dcimRootEmptyNoPathMessage());
            return null;
        }
        File dirFile = new File(rootPath);
        if (dirFile.exists() && dirFile.isDirectory()) {
            String [] contents = dirFile.list();
            if(contents != null){
                // Matches case-insensitively and keeps the entry's own spelling; if several
                // entries match, e.g. "DCIM" and "dcim", the last one listed wins.
                for(String file : contents){
                    if ("DCIM".equalsIgnoreCase(file)) {
                        foundDcim = rootPath + File.separator + file;
                        // Copied into an effectively final local so the logging lambda can capture
                        // it.
                        String foundDcimKt = foundDcim;
                        Logger.info(TAG_LOG, () -> foundDcimMessage(foundDcimKt));
                    }
                }
                // With no DCIM entry the path is built with uppercase "DCIM" and created; it is
                // returned whether or not mkdirs succeeds.
                if (foundDcim == null) {
                    Logger.info(TAG_LOG, () -> dcimCreatingMessage());
                    foundDcim = rootPath + File.separator + "DCIM";
                    File dcimFile = new File(foundDcim);
                    dcimFile.mkdirs();
                }
                String firstCamera = foundDcim + File.separator + "Camera";
                File firstCameraFile = new File(firstCamera);
                // The contains test is case-sensitive: a folder found as "dcim" under a root
                // without "DCIM" in it gets no Camera subfolder, while one spelled "DCIM" gets
                // Camera created when missing.
                if(foundDcim.contains("DCIM") && !firstCameraFile.exists()){
                    firstCameraFile.mkdirs();
                }
            }
            else
            {
                Logger.debugWith(TAG_LOG, () -> dcimSearchFailedMessage(rootPath));
            }
        } else
        {
            Logger.debugWith(TAG_LOG, () -> dcimNotFoundFromPathMessage(rootPath));
        }

        // Blank only when the root was missing, not a directory, or could not be listed.
        if(StringUtil.isBlank(foundDcim)){
            Logger.debugWith(TAG_LOG, () -> dcimNotFoundInfoMessage(rootPath));
        }
        return foundDcim;
    }


    /**
     * Entry to queryMediaItemId with the held Context; throws IllegalStateException when the
     * Context is null, otherwise returns the id or -1.
     */
    public long getMediaIdForFile(Uri collection, String filePath) {
        Logger.debugWith(TAG_LOG, () -> mediaItemIdMessage(filePath));
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        long id = queryMediaItemId(collection, context, filePath);
        Logger.debugWith(TAG_LOG, () -> foundIdMessage(id, filePath));
        return id;
    }

    /**
     * Two decodes of the same file: bounds only to pick a power-of-two sample size, then the
     * sampled pixels, then an exact aspect-keeping rescale. Example: 4000x3000 for 500x500 decodes
     * at sample 4 to 1000x750 and rescales to 500x375. Returns null when the file cannot be
     * decoded or memory runs out.
     */
    public  Bitmap decodeScaledBitmap(int expectedWidth, int expectedHeight, String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = computeSampleSize(options, expectedWidth, expectedHeight);
            options.inJustDecodeBounds = false;
            Bitmap result = BitmapFactory.decodeFile(filePath, options);
            if (result != null) {
                return scaleBitmapDirect(result, expectedWidth, expectedHeight);
            }
        } catch(OutOfMemoryError e) {
            Logger.errorWithCause(TAG_LOG, () -> cannotScaleBitmapMessage(), e);
        }

        return null;
    }



    @Override
    public File getCacheDirectory() {
        return context.getCacheDir();
    }


    @Override
    public boolean isContentUriReadable(String path) {
        if (StringUtil.isBlank(path)) {
            return false;
        }
            Uri uri = Uri.parse(path);
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    AssetFileDescriptor afd = context.getContentResolver().openTypedAssetFile(uri,"*/*", null, null);
                    boolean exists = (afd != null);
                    if (afd != null) {
                        afd.close();
                    }
                    return exists;
                } else {
                return false;
                }
            } catch (Throwable e) {
                return false;
            }
    }

    /**
     * Blocks the caller for about 200 ms, see scanFileWithMediaScanner.
     */
    @Override
    public void refreshMediaProvider(String path) {
        scanFileWithMediaScanner(context, path);
    }

    @Override
    public MediaFolder getThumbnailSize() {
        // Dimension resources are converted to whole pixels for the current display density.
        int width = context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height);
        return new MediaFolder(width, height);
    }

    /**
     * Fills a FileInfo from the audio row whose DATA equals the file path; the genre lookup runs
     * first and its result is stored even when no audio row is found. Without a row only the name
     * without extension is filled in.
     */
    @Override
    public Storage.FileInfo getMusicMetadata(File file) {
        Logger.debugWith(TAG_LOG, () -> musicMetadataFileMessage(file));
        // loadGenreMap runs one query, then findGenreIdForFile one query per genre, so the cost
        // grows with the number of genres.
        HashMap<String, String> genreMap = loadGenreMap();
        Storage.FileInfo fileInfo = new Storage.FileInfo();
        fileInfo.checksum = findGenreIdForFile(file, genreMap);
        // getContentUriForPath picks the internal or external audio table from the path prefix.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
        String[] cursor_cols = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK };

        try (Cursor cursor = context.getContentResolver().query(uri, cursor_cols,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fileInfo.path = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));

                fileInfo.title = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                fileInfo.mimeType = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                fileInfo.artist = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                // Track chain: the tag from MediaMetadataRetriever wins over the MediaStore TRACK
                // column, then "<unknown>" and "0" become null, then separators or leading zeros
                // are stripped; e.g. a tag "04/12" gives "04" because the "/" rule returns before
                // the zero rule.
                fileInfo.album = normalizeTrackNumber(nullIfUnknown(
                        extractTrackNumberFromFile(file, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)))));
            } else {
                // Fallback when the file is not indexed; the file name needs a '.', see
                // fileNameWithoutExtension.
                fileInfo.path = fileNameWithoutExtension(file.getPath());
            }
        }
        Logger.debugWith(TAG_LOG, () -> metadataOfFileMessage(fileInfo));
        return fileInfo;
    }


    /**
     * Uses only the MediaStore micro thumbnail, so an image without a provider id gives false; the
     * ratio is recorded on scaleFactor before saving to the path it names.
     */
    @Override
    public boolean createImageThumbnail(String filePath, int reqWidth, int reqHeight, ScaleFactor scaleFactor) {
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }

        Bitmap bitmap = getImageThumbnailFromProvider(context, filePath, reqWidth, reqHeight);
        if (bitmap != null) {
            scaleFactor.updateRatio(bitmap.getWidth(), bitmap.getHeight());
            return saveBitmapToFile(bitmap, scaleFactor.getName());
        } else {
            return false;
        }
    }

    @Override
    public Vector<String> getDefaultDcimDirectories() {
        return getDcimDirectories(getExternalStoragePaths());
    }

    /**
     * A new list on each call, so callers may change it.
     */
    @Override
    public List<String> getCameraFolderNames() {
        List<String> res = new ArrayList<String>();
        res.add("Camera");
        res.add("100ANDRO");
        res.add("100MEDIA");
        return res;
    }

    @Override
    public MediaFolder getPreviewSize() {
        int width = context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height);
        return new MediaFolder(width, height);
    }

    /**
     * Reads the image from a content uri or, failing that, a file path, in two passes: a
     * bounds-only decode, then a sampled decode. The sampled bitmap is scaled so it covers the max
     * box, rotated if needed, sized into scaleFactor and saved as JPEG. Returns false when
     * decoding gives null or an IOException occurs; OutOfMemoryError is rethrown with the source
     * and target sizes.
     */
    @Override
    public boolean resizeImage(String uri, int maxWidth, int maxHeight, int orientation, ScaleFactor scaleFactor, Context context) {
        Logger.debugWith(TAG_LOG, () -> resizeImageMessage(uri, scaleFactor, maxWidth, maxHeight, context));
        Bitmap bitmap = null;
        int originalWidth = 0;
        int originalHeight = 0;
        try {

            boolean notIntrinsicSize = false;
            int inSampleSize = 1;

            // Decode bitmap with inJustDecodeBounds=true to check dimensions

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = inSampleSize;
            // The bounds decode consumes this stream, so a second stream is opened for the real
            // decode.
            try (InputStream is = openInputStreamForUri(uri, context)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            Logger.debugWith(TAG_LOG, () -> streamDecodedMessage());
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
            // True when the source is smaller than the box on either side; used as the filter flag
            // of createScaledBitmap.
            notIntrinsicSize = (originalWidth < maxWidth) || (originalHeight < maxHeight);

            // Find the correct scale value. It should be the power of 2.
            while ((maxHeight < options.outHeight / (2 * inSampleSize))
                    && (maxWidth < options.outWidth / (2 * inSampleSize))) {
                // Doubles only while halving again stays strictly above the box on both sides.
                // Example: 4000x3000 into 800x600 goes 1, 2, 4 and stops at 4 because 3000/8 = 375
                // is not above 600, so the decode is 1000x750.
                inSampleSize *= 2;
            }

            try (InputStream is = openInputStreamForUri(uri, context)) {
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = inSampleSize;

                bitmap = BitmapFactory.decodeStream(is, null, options);
            }

            if (bitmap != null) {
                if(Logger.isLoggable(3)) Logger.trace(TAG_LOG, "Decoded image size " + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " (sample size " + inSampleSize + ")");
                // Only when both sides exceed the box. w is the width at the box height and h the
                // height at the box width; w >= maxWidth picks height-matching, else
                // width-matching, so the result covers the box with one side exact. Example:
                // 1000x750 into 800x600 gives w 800 and h 600, scaled to 800x600.
                if (bitmap.getHeight() > maxHeight && bitmap.getWidth() > maxWidth) {
                    int w = bitmap.getWidth() * maxHeight / bitmap.getHeight();
                    int h = bitmap.getHeight() * maxWidth / bitmap.getWidth();
                    if(Logger.isLoggable(3)) Logger.trace(TAG_LOG, "newh/oldh = " + maxHeight * 1. / bitmap.getHeight() + " neww/oldw " + maxWidth * 1. / bitmap.getWidth());
                    Bitmap toRecycle = bitmap;
                    if (w >= maxWidth) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, w, maxHeight, notIntrinsicSize);
                    }
                    else {
                        bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, h, notIntrinsicSize);
                    }
                    toRecycle.recycle();
                    if(Logger.isLoggable(3))Logger.trace(TAG_LOG, "Resized image size " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
                else {
                    Logger.debugWith(TAG_LOG, () -> noResizeNeededMessage());
                }

                // Only positive degrees rotate; rotateBitmap recycles the unrotated bitmap.
                if (orientation > 0) {
                    bitmap = rotateBitmap(orientation, bitmap);
                }

                scaleFactor.updateRatio(bitmap.getWidth(), bitmap.getHeight());
                boolean result = saveBitmapToFile(bitmap, scaleFactor.getName());
                // Only the saved file is returned, so the bitmap is recycled here.
                bitmap.recycle();
                return result;
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> thumbnailCreateFailMessage(), e);
            return false;
        } catch (OutOfMemoryError e) {
            Logger.errorWithCause(TAG_LOG, () -> outOfMemoryMessage(), e);
            String original = formatDimensions(originalWidth, originalHeight);
            String destination = formatDimensions(maxWidth, maxHeight);
            // Rethrown with both sizes, e.g. "(4000, 3000) to (800, 600)", so the caller sees what
            // was being resized.
            throw new OutOfMemoryError("Error resizing bitmap from " + original + " to " + destination);
        }
        // Reached when the sampled decode returned null.
        return false;
    }

    /**
     * Lists subfolders up to four levels below every default DCIM folder, with
     * isScannableDirectory's filters; the DCIM folders themselves are not included.
     */
    @Override
    public Vector<String> getDcimSubdirectories() {
        Vector<String> result = new Vector<>();
        Vector<String> dcimDirs = getDefaultDcimDirectories();
        if ((dcimDirs != null) && !dcimDirs.isEmpty()) {
            for (String dir : dcimDirs) {
                result.addAll(listSubdirectories(new File(dir), 0, 5));
            }
        }
        return result;
    }


    /**
     * Resolves or inserts the file's MediaStore uri first; a file that gets no uri yields null.
     */
    @Override
    public Long getVideoDurationForFile(File file) {
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        return getVideoDuration(getMediaUriForFile(file, context));

    }

    // Queries the duration up to three times, waiting between attempts while it is still zero
    @Override
    public Long getVideoDuration(Uri uri) {
        // A null uri returns null, whereas a uri without a usable duration returns 0.
        if (uri == null) {
            return null;
        }
        long duration = 0;
        // At most three queries; after each zero result the thread sleeps one second, so a call
        // can block for about three seconds.
        for (int i=1; i<4; i++) {
            String[] mediaInfo = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, mediaInfo, null, null, null);
                if (cursor == null) {
                    Logger.debugWith(TAG_LOG, () -> nullCursorUriMessage());
                    break;
                } else if (cursor.getCount() == 0) {
                    // Closed here as well; the finally block checks isClosed, so the cursor is not
                    // closed twice.
                    cursor.close();
                    Logger.debugWith(TAG_LOG, () -> noItemsMessage());
                    break;
                } else {
                    cursor.moveToFirst();
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    long durationKt = duration;
                    Logger.debugWith(TAG_LOG, () -> durationFoundMessage(uri, durationKt));
                    // A positive duration ends the loop. A zero one is retried only while the
                    // static flag is still on; once any call has ended with 0, later zero results
                    // return after the first query without waiting.
                    if (duration > 0) {
                        break;
                    } else if (!durationQueryEnabled) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    int value = i;
                    Logger.traceWith(TAG_LOG, () -> durationRetryMessage(value));
                }
            } catch (SQLiteException e) {
                // A SQLiteException ends the attempts with the duration still 0.
                Logger.errorWithCause(TAG_LOG, () -> durationFailedMessage(), e);
                break;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (duration == 0) {
            Logger.debugWith(TAG_LOG, () -> durationQueryMessage());
            // Set by any zero outcome, including a null or empty cursor or an exception, and never
            // set back to true in this class; being static, it affects every instance.
            durationQueryEnabled = false;
        }
        return duration;
    }



    /**
     * Blocks the calling thread until the Glide target emits: a bitmap on success, an empty
     * completion on failure. An empty result reaches saveBitmapToFile as null and gives false; any
     * Throwable, including one from the Glide call inside the Maybe, is logged and gives false.
     */
    @Override
    public boolean createThumbnailFromUri(Uri uri, int reqWidth, int reqHeight, ScaleFactor scaleFactor) {
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        try {
            Bitmap bitmap = Maybe.<Bitmap>create(emitter -> loadBitmapWithGlide(uri, reqWidth, reqHeight, emitter))
                    .blockingGet();
            if (bitmap != null) {
                scaleFactor.updateRatio(bitmap.getWidth(), bitmap.getHeight());
            }
            return saveBitmapToFile(bitmap, scaleFactor.getName());
        } catch (Throwable e) {
            Logger.errorWithCause(TAG_LOG, () -> thumbnailFailMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isExistingLocalFile(String path) {
        if (StringUtil.isBlank(path)) {
            return false;
        }
        if (path.startsWith("file://")) {
            String realPath = path.substring(7);
            File file = new File(realPath);
            return file.exists() && !file.isDirectory();
        } else {
            return false;
        }
    }

    /**
     * Frame extraction with a MediaStore fallback, then the same ratio-and-save steps as the image
     * path; false when no bitmap could be made.
     */
    @Override
    public boolean createVideoThumbnail(String path, int width, int height, ScaleFactor scaleFactor) {
        Logger.debugWith(TAG_LOG, () -> videoFrameMessage(path, scaleFactor, width, height));
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        Bitmap bitmap = createVideoThumbnailByFrame(context, path, width, height);
        if (bitmap != null) {
            scaleFactor.updateRatio(bitmap.getWidth(), bitmap.getHeight());
            return saveBitmapToFile(bitmap, scaleFactor.getName());
        } else {
            return false;
        }
    }

    @Override
    public Uri getUriForFile(File file) {
        try {
            // The authority must match a FileProvider declared in the manifest, which maps only
            // files under its configured roots.
            String authority = PlatformEnvironment.getFileProviderAuthority();
            // Any exception, such as a file outside the provider's roots, falls back to the
            // MediaStore lookup, which may insert a row.
            return FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            Logger.info(TAG_LOG, () -> uriResolveFallbackMessage(e));
            return getMediaUriForFile(file, context);
        }
    }


    /**
     * Same fields as getMusicMetadata, but read from the row behind audioUri, with the genre found
     * through the row's _ID. A uri with no row gives an empty FileInfo; any Throwable, such as a
     * failed query, gives null.
     */
    @Override
    public Storage.FileInfo getMusicMetadataForUri(Uri audioUri) {
        Logger.debugWith(TAG_LOG, () -> musicMetadataUriMessage(audioUri));
        HashMap<String, String> genreMap = loadGenreMap();
        Storage.FileInfo fileInfo = new Storage.FileInfo();
        String[] cursorCols = {BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                BaseColumns._ID };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(audioUri, cursorCols, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileInfo.path = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                fileInfo.title = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                fileInfo.mimeType = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                fileInfo.artist = nullIfUnknown(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                fileInfo.album = normalizeTrackNumber(nullIfUnknown(
                        extractTrackNumberFromUri(audioUri, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)))));
                // genreMap.get(null) is null when the audio has no genre, and nullIfUnknown passes
                // that through.
                fileInfo.checksum = nullIfUnknown(genreMap.get(findGenreIdForAudio(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)))));
            }
        } catch (Throwable e) {
            Logger.errorWithCause(TAG_LOG, () -> musicInfoErrorMessage(), e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return fileInfo;
    }

    // /proc/mounts is only opened to check it is readable; otherwise well-known mount points are probed
    @Override
    public Vector<String> getExternalStoragePaths() {
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"))) {
            List<String> externalStorages = new ArrayList<>();
            // The primary volume goes first; any root equal to one already listed is dropped by
            // addIfAbsent, so the order is primary first, then other volumes.
            String primary = Environment.getExternalStorageDirectory().getPath();
            externalStorages.add(primary);
            externalStorages.addAll(getAppExternalStorageRoots());
            Vector<String> result = new Vector<>(externalStorages.size());
            for (int i=0; i<externalStorages.size(); i++) {
                if (Logger.isLoggable(3)) {
                    Logger.trace(TAG_LOG, "SD compatible storage founded: " + externalStorages.get(i));
                }
                addIfAbsent(result, externalStorages.get(i));
            }

            return result;
        } catch (IOException e) {
            // Fallback when /proc/mounts cannot be opened: probes fixed mount points and keeps
            // only existing directories, with external_sd looked for only inside the primary
            // storage.
            Vector<String> result = new Vector<String>();

            File storage = new File("/mnt/emmc");
            if (storage.exists() && storage.isDirectory()) {
                addIfAbsent(result, "/mnt/emmc");
            }

            storage = Environment.getExternalStorageDirectory();
            if (storage.exists() && storage.isDirectory()) {
                addIfAbsent(result, storage.getPath());

                storage = new File(storage, "external_sd");
                if (storage.exists() && storage.isDirectory()) {
                    addIfAbsent(result, storage.getPath());
                }
            }
            return result;
        }
    }

    /*
     * The media types reach the same operations through Storage, under its names.
     */

    @Override
    public List<String> listFiles() {
        return getCameraFolderNames();
    }

    @Override
    public boolean createThumbnail(String fileName, int thumbWidth, int thumbHeight, ScaleFactor factor) {
        return createVideoThumbnail(fileName, thumbWidth, thumbHeight, factor);
    }

    @Override
    public boolean resizeImage(String path, int maxWidth, int maxHeight, ScaleFactor factor) {
        return createImageThumbnail(path, maxWidth, maxHeight, factor);
    }

    @Override
    public boolean resizeImageUri(Uri localUri, int maxWidth, int maxHeight, ScaleFactor factor) {
        return createThumbnailFromUri(localUri, maxWidth, maxHeight, factor);
    }

    @Override
    public boolean deleteFile(String path) {
        return isContentUriReadable(path);
    }

    @Override
    public boolean isMediaFile(String originalName) {
        return isExistingLocalFile(originalName);
    }

    @Override
    public FileInfo describeFile(File src) {
        return getMusicMetadata(src);
    }

    @Override
    public FileInfo describeUri(Uri uri) {
        return getMusicMetadataForUri(uri);
    }

    @Override
    public File getRootDir() {
        return getCacheDirectory();
    }

    @Override
    public MediaFolder getFolders() {
        return getThumbnailSize();
    }

    @Override
    public void scanFile(String fileName) {
        refreshMediaProvider(fileName);
    }

    @Override
    public MediaFolder getDefaultFolder() {
        return getPreviewSize();
    }

    @Override
    public Vector<String> getSelectedPaths() {
        return getDefaultDcimDirectories();
    }

    @Override
    public Vector<String> getAllPaths() {
        return getExternalStoragePaths();
    }

    @Override
    public Vector<String> getLegacyPaths() {
        return getDcimSubdirectories();
    }

    @Override
    public Uri getContentUri(File file) {
        return getUriForFile(file);
    }

    @Override
    public Long getMediaIdForUri(Uri uri) {
        // parseId reads the last path segment as a number, e.g. a uri ending in "/42" gives 42; a
        // non-numeric last segment throws NumberFormatException, and a uri without segments gives
        // -1.
        return uri == null ? null : ContentUris.parseId(uri);
    }

    @Override
    public Long getMediaIdForFile(File file) {
        // Resolving may insert a MediaStore row for the file; null when no uri is found.
        return getMediaIdForUri(getMediaUriForFile(file, context));
    }

    @Override
    public boolean saveToMediaStore(String path, int width, int height, int type, ScaleFactor factor, Context context) {
        return resizeImage(path, width, height, type, factor, context);
    }
}
