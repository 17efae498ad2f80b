/*
 * Background task that takes an incoming share intent, saves its content as a local file and
 * imports that file into a matching media source. doInBackground dispatches on the shape of the
 * intent. As the MediaCallback, the task also receives text and Uris back from ShareIntentHandler.
 * Each Uri is matched to a source by file extension, then either resolved to a file path or copied
 * from a content stream into the cache, and finally handed to LocalItemHandler. Import results and
 * failures reach the user through errorNotifier, and onPostExecute tells the receiving activity
 * the share is finished.
 */
package com.gallavio.android.source.media;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

import app.collage.MontagePlayer;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.files.FileMediaSource;
import app.localization.MessageResolver;
import app.music.MusicMediaSource;
import app.plugins.SourceManager;
import app.source.AndroidSourcePlugin;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.source.media.gallery.GallerySource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.ItemDescriptions;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import media.plugin.MediaTypePluginManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class ShareTask extends AsyncTask<Void, Void, Void> implements MediaCallback {
    private final AndroidReceiveShare activity;
    private final Controller controller;
    private final Intent intent;
    private final BaseScreen uiScreen;
    private final AndroidDisplayManager errorNotifier;
    private final MessageResolver strings;
    private final String filePrefix = "file://";
    private final String txtExtension = ".txt";
    private final String vcfExtension = ".vcf";
    private final String subject;

    public ShareTask(AndroidReceiveShare activity, Controller controller, Intent intent, BaseScreen uiScreen, String subject) {
        this.activity = activity;
        this.controller = controller;
        this.intent = intent;
        this.uiScreen = uiScreen;
        this.strings = controller.getStorage();
        this.subject = subject;

        this.errorNotifier = new AndroidDisplayManager(activity.getApplicationContext(), strings);
    }

    /**
     * Shows a message only for a duplicate (TwinDetected) or an oversize result; any other result
     * shows nothing. For oversize, the ${MAX_SIZE} placeholder is replaced by the limit carried in
     * the result, formatted as a size.
     */
    private void showAddError(LocalItemHandler.ImportResult result) throws Throwable {

        if (result instanceof LocalItemHandler.ImportResult.TwinDetected) {
            errorNotifier.showError(
                    uiScreen,
                    strings.getString("share_error_file_already_added")
            );
        } else if (result instanceof LocalItemHandler.ImportResult.OverSize) {
            LocalItemHandler.ImportResult.OverSize sizeError = (LocalItemHandler.ImportResult.OverSize) result;
            errorNotifier.showError(
                    uiScreen,
                    strings.getString("share_error_file_oversize")
                            .replace("${MAX_SIZE}",
                                    ItemDescriptions.formatSize(sizeError.getMaxAllowedSize(), strings)
                            )
            );
        }
    }

    /**
     * Checks run in a fixed order. The montage player may claim the intent first. A multi-send
     * goes to the stream list. Otherwise a single EXTRA_STREAM wins over EXTRA_TEXT when both are
     * present.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        if (MontagePlayer.handleShareIntent(intent)) {
            return null;
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ShareIntentHandler.of(this).handleStreamList(intent);
        } else if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = ((Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM));

                // A Uri whose path contains "contacts" is copied as a vCard, and every other Uri
                // goes through the normal media route.
                if (uri == null || uri.getPath() == null) return null;
                if (!uri.getPath().contains("contacts")) {
                    onUriReceived(uri);
                } else {
                    shareVcardContact(uri);
                }
            } else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
                ShareIntentHandler.of(this).handleTextShare(intent, subject);
            }
        }
        return null;
    }

    /**
     * File.length returns 0 both for an empty file and for a missing path, so either case retries
     * resolution through the content resolver. A null path gives null, which sends onUriReceived
     * down the stream route.
     */
    private File getShareFile(MediaSourcePlugin source, String path) {
        if (path == null) return null;
        File file = new File(path);
        if (file.length() == 0) {
            return resolveFile(source, file);
        }

        return file;
    }

    /**
     * The extension comes from the display name when it has one, and otherwise from the MIME type.
     * It is lower-cased with a fixed English locale, so "PHOTO.JPG" gives "jpg" whatever the
     * device language. With no extension at all, the generic error is shown and null is returned.
     */
    private MediaSourcePlugin findSourceForUri(@NonNull Uri uri, SourceManager sourceManager) {
        String fileName = getDisplayName(uri);
        String extension = StringUtil.isNotBlank(fileName) && StringUtil.getFileExtension(fileName) != null
                ? StringUtil.getFileExtension(fileName).toLowerCase(Locale.ENGLISH)
                : getMimeExtension(uri);

        if (extension == null) {
            Logger.traceWith("MediaShare", () -> filepathNullMessage());
            errorNotifier.showError(uiScreen, strings.getString("share_error_generic_error"));
            return null;
        }

        MediaSourcePlugin source = findSourceByExtension(sourceManager, extension);


        // When no active source claims the extension, the source with id 256 is used instead. That
        // lookup can still give null, which ends the share in onUriReceived.
        if (source == null) {
            source = (MediaSourcePlugin) sourceManager
                    .getSyncSourceById(256);

            if (Logger.isLoggable(Logger.DEBUG)) {
                if (source != null) {
                    Logger.debug("MediaShare", "Using fallback source " + source.getName());
                }
            }
        }
        return source;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs on the UI thread after the background work, whether or not any import succeeded.
        activity.onShareComplete(intent);
    }

    /**
     * Writes the shared text into a .txt file in the folder named by the id-256 file source, then
     * imports it. An IOException is logged and shows the generic error. Nothing happens when that
     * source is absent.
     */
    @Override
    public void onSourceChanged(String source, String fileName) {
        try {
            Logger.traceWith("MediaShare", () -> textFileMessage());
            FileMediaSource filePlugin = (FileMediaSource) controller
                    .getTaskQueue()
                    .getSyncSourceById(256);

            if (filePlugin != null) {
                File file = new File(filePlugin.getMediaType());

                // Keep only the last path segment so the text file stays in the files folder
                String baseName = new File(fileName.trim()).getName().trim();

                // Counts files whose names start with the base name. With "notes.txt" and
                // "notes(1).txt" present the count is 2, so the new file is "notes(2).txt". Any
                // other file starting with "notes" also raises the count.
                int version = countMatchingFiles(file.getPath(), baseName);

                if (version == 0) {
                    fileName = baseName + txtExtension;
                } else {
                    fileName = baseName + "(" + version + ")" + txtExtension;
                }

                file = new File(file.getPath(), fileName);
                // FileWriter uses the platform default charset. The writer is closed before the
                // import so the file is complete when it is read.
                try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
                    output.write(source);
                }

                importFile(file, filePlugin);
            }
        } catch (IOException e) {
            Logger.errorWithCause("MediaShare", () -> fileErrorMessage(), e);
            errorNotifier.showError(uiScreen, strings.getString("share_error_generic_error"));
        }
    }

    @Override public void onUriReceived(@NonNull Uri uri) {
        Logger.traceWith("MediaShare", () -> shareFoundMessage(uri));
        SourceManager sourceManager = controller.getTaskQueue();
        // A missing source manager, or no source for the Uri, drops the share here. Any user
        // message has already come from findSourceForUri.
        if (sourceManager == null) return;

        MediaSourcePlugin source = findSourceForUri(uri, sourceManager);
        if (source == null) return;

        String path = getFilePath(uri, source);
        File file = getShareFile(source, path);

        // Any exception from either the file route or the stream route ends in the generic error,
        // followed by a log entry with the cause.
        try {
            //On Android 10 don't use the file, instead get the stream
            if (file != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Logger.traceWith("MediaShare", () -> fileShareMessage());
                importFile(file, source);
            } else {
                Logger.traceWith("MediaShare", () -> streamShareMessage());
                shareStream(uri, source);
            }
        } catch (Exception e) {
            errorNotifier.showError(
                    uiScreen,
                    strings.getString("share_error_generic_error")
            );
            Logger.errorWithCause("MediaShare", () -> shareErrorMessage(), e);
        }
    }

    private MediaSourcePlugin findSourceByExtension(SourceManager sourceManager, String extension) {
        // Returns the first active source that has a media type whose plugin lists the extension,
        // so enumeration order decides when several sources support it. Matching is exact, which
        // is why the caller lower-cases the extension.
        Enumeration<BaseSource> sources = sourceManager.getActiveSources();

        while (sources.hasMoreElements()) {
            AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin) sources.nextElement();

            for (String mediaType : sourcePlugin.getKeys()) {
                List<String> extensions = Arrays.asList(MediaTypePluginManager.getPlugin(mediaType).getSupportedExtensions());
                if (extensions.contains(extension)) {
                    Logger.debugWith("MediaShare", () -> sourceSupportMessage(sourcePlugin, extension));
                    return (MediaSourcePlugin) sourcePlugin;
                }
            }
        }
        return null;
    }

    private String getMimeExtension(Uri uri) {
        // The content resolver's MIME type is turned into an extension by the platform name
        // parser. A Uri with no known type gives null.
        String mimeType = activity.getContentResolver().getType(uri);

        if(mimeType == null) return null;

        return PlatformLocator.getNameParser().sanitize(mimeType);
    }

    private static String shareErrorMessage() {
        return "Something terrible happened while sharing file.";
    }

    private static String shareFoundMessage(Uri uri) {
        return "Found a share with the uri " + uri;
    }

    private static String textFileMessage() {
        return "Creating a file with the shared text";
    }

    private static String fileErrorMessage() {
        return "An error occur when creating a file";
    }

    private static String vcardErrorMessage() {
        return "An error occur when creating a vcard";
    }

    private static String filepathNullMessage() {
        return "Not possible to share because filepath is null";
    }

    private static String filepathNotFoundMessage() {
        return "Not possible to share because of filepath not found";
    }

    private static String fileShareMessage() {
        return "Handling current share as file.";
    }

    private static String streamShareMessage() {
        return "Handling current share as stream.";
    }

    private static String sourceSupportMessage(AndroidSourcePlugin sourcePlugin, String extension) {
        return "Source " + sourcePlugin.getName() + " supports extension " + extension;
    }

    private static String fileNameErrorMessage(Uri uri) {
        return "Failed to read file name from uri: " + uri;
    }

    /**
     * Matching is by prefix and is case-sensitive. A missing or unreadable folder makes list
     * return null, which is counted as 0.
     */
    private int countMatchingFiles(String folderPath, String query) {
        PrefixFilenameFilter fileNameFilter = new PrefixFilenameFilter(query);
        File sharingFolder = new File(folderPath);

        String[] files = sharingFolder.list(fileNameFilter);
        return files != null ? files.length : 0;
    }

    /**
     * Queries the content resolver again with a file Uri built from the path. A null result is
     * reported to the user as the generic error.
     */
    private File resolveFile(MediaSourcePlugin sourcePlugin, File pathFile) {
        String path = getFilePath(Uri.fromFile(pathFile), sourcePlugin);
        if (path == null) {
            reportGenericError();
            return null;
        }

        return new File(path);
    }

    private String getFilePath(Uri uri, AndroidSourcePlugin source) {
        String columnName = "";
        String filePathColumnData[] = null;

        if ((source instanceof FileMediaSource) || uri.toString().startsWith(filePrefix)) {

            if (uri.toString().startsWith("file")) {
                return uri.getPath();
            } else if (uri.toString().startsWith("vcard")) {
                return uri.getPath();
            }
            columnName = MediaStore.Images.Media.DATA;
            filePathColumnData = new String[]{MediaStore.Images.Media.DATA};
        }

        if (source instanceof GallerySource) {
            columnName = MediaStore.Images.Media.DATA;
            filePathColumnData = new String[]{MediaStore.Images.Media.DATA};

        } else if (source instanceof MusicMediaSource) {
            columnName = MediaStore.Audio.Media.DATA;
            filePathColumnData = new String[]{MediaStore.Audio.Media.DATA};
        }

        // For any other source the column name stays empty and the projection stays null, so
        // getColumnIndexOrThrow throws and the catch returns null. Any other query failure also
        // returns null. The cursor is closed in finally on every path.
        String filePath = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, filePathColumnData,null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                    filePath = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            return filePath;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Each import gets a new LocalItemHandler running a manual operation with the default
     * transformer. The result goes to showAddError, and errors on the stream are only logged.
     */
    private void importFile(File file, MediaSourcePlugin source) {
        LocalItemHandler localItemHandler = new LocalItemHandler(
                source, uiScreen.getUiScreen()
        );

        localItemHandler.importFile(
                file,
                LocalItemHandler.OperationType.Manual,
                LocalItemHandler.getDefaultTransformer()
        )
                .subscribe(this::showAddError, RxUtils.logError);

    }

    /**
     * Copies the shared content into the app cache and imports the copy. The display name is cut
     * to its last path segment. When the name has no extension, its last extension is stripped and
     * the MIME-derived extension is appended.
     */
    private void shareStream(Uri uri, MediaSourcePlugin source) throws Exception {
        InputStream input = activity.getContentResolver().openInputStream(uri);
        String fileName = getDisplayName(uri);
        if (fileName != null) {
            // Keep only the last path segment so the copy stays in the cache folder
            fileName = new File(fileName).getName();
        }

        if (StringUtil.isBlank(StringUtil.getFileExtension(fileName))) {
            String extension = getMimeExtension(uri);
            if (StringUtil.isNotBlank(extension)) {
                fileName = StringUtil.stripLastExtension(fileName) + "." + extension;
            }
        }

        File cacheFolder = activity.getCacheDir();
        File cacheFile;

        // With no usable name, a uniquely named temp file prefixed shared_file_ is created.
        // Otherwise a cache file with the same name is overwritten by the copy.
        if (fileName == null || fileName.isEmpty()) {
            String extension = getMimeExtension(uri);
            cacheFile = File.createTempFile("shared_file_", "." + extension, cacheFolder);
        } else {
            cacheFile = new File(cacheFolder.getAbsolutePath() + File.separator + fileName);
        }
        copyStream(input, cacheFile);
        importFile(cacheFile, source);
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at the end of the stream. The output is closed
     * by try-with-resources and the input in finally, so this method closes the caller's stream
     * even when a write fails.
     */
    private void copyStream(InputStream input, File cacheFile) throws Exception {
        try (OutputStream sharedFile = new FileOutputStream(cacheFile)) {
            byte[] buffer = new byte[1024];

            int read;

            while ((read = input.read(buffer)) > 0) {
                sharedFile.write(buffer, 0, read);
            }
        }  finally {
            if (input != null) input.close();
        }
    }

    /**
     * For content Uris the provider's DISPLAY_NAME column is read, and lookup errors are logged
     * and ignored. Otherwise, or when that gives null, the last path segment is used, so
     * "/sdcard/DCIM/a.jpg" gives "a.jpg". The result is null only when the Uri has no path either.
     */
    private String getDisplayName(Uri uri) {
        String displayName = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = activity.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    );
                }
            } catch (Throwable e) {
                Logger.errorWithCause("MediaShare", () -> fileNameErrorMessage(uri), e);
            }
        }
        if (displayName == null) {
            displayName = uri.getPath();
            if (displayName != null) {
                int cut = displayName.lastIndexOf(File.separator);
                if (cut != -1) {
                    displayName = displayName.substring(cut + 1);
                }
            }
        }

        return displayName;
    }

    private void reportGenericError() {
        Logger.traceWith("MediaShare", () -> filepathNotFoundMessage());
        errorNotifier.showError(uiScreen, strings.getString("share_error_generic_error"));
    }

    /**
     * Copies a shared contact into the file source's folder as the Uri's last path segment plus
     * .vcf, then imports it. Failures are only logged, so the user sees no message. A missing file
     * source or a null descriptor does nothing.
     */
    private void shareVcardContact(Uri uri) {
        FileMediaSource filePlugin = (FileMediaSource) controller
                .getTaskQueue()
                .getSyncSourceById(256);

        if (filePlugin != null) {
            File file = new File(filePlugin.getMediaType());

            try {
                String path = uri.getPath();
                String contactName = path.substring(path.lastIndexOf("/") + 1);

                try (AssetFileDescriptor vcard = activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (vcard != null) {
                        try (FileInputStream fis = vcard.createInputStream()) {
                            file = new File(file.getPath(), contactName + vcfExtension);

                            copyStream(fis, file);
                            importFile(file, filePlugin);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.errorWithCause("MediaShare", () -> vcardErrorMessage(), e);
            }
        }
    }

    /**
     * Accepts file names that start with the prefix, compared case-sensitively. The folder
     * argument is not used.
     */
    public static class PrefixFilenameFilter implements FilenameFilter {
        private final String prefix;

        PrefixFilenameFilter(String  prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File file, String name) {
            return name.startsWith(prefix);
        }
    }
}
