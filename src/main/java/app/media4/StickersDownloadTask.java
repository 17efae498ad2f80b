/*
 * Background task that refreshes a local sticker cache. It asks a categories loader for the
 * current list, waits on a latch for the callback, and compares the list's hash with the previous
 * list passed to execute. When they differ, it clears the sandbox device's media-library entries,
 * wipes the cache directory, and downloads and unpacks a ZIP archive there. It then builds one
 * media item per sticker and reconciles them into the library. The weakly held listener gets
 * onStart before the rebuild and onFinished with the categories and version, or with null and zero
 * on failure.
 */
package app.media4;

import com.altarel.IMP.device.Device;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.network.StickerCategoriesLoader;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickersDownloadTask extends AsyncTask<ArrayList<StickerCategory>,Integer,ArrayList<StickerCategory>> implements StickerCategoriesLoader.LoadCallback {

    private static final String TAG = "StickersDownloadTask";

    /**
     * If the loader never calls back, doInBackground waits this long and then fails on the
     * still-null category list.
     */
    private static final int LATCH_TIMEOUT_MSEC = 300000; // give it 5 min to honor the latch countdown

    private static void log(final String msg) {
        // Intentionally a no-op.
    }

    /**
     * Counted down once by onLoaded and awaited by doInBackground. A successful await also makes
     * the categories and version written before the countdown visible to the worker thread.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    /**
     * Held weakly so the task does not keep its listener alive; if that listener has been
     * collected, its notifications are skipped.
     */
    private WeakReference<StickersDownloadListener> listener;

    private File cacheDir;

    private ArrayList<StickerCategory> categories;

    private long version;

    /**
     * Set only by the download listener's onFailed and checked right after the synchronous
     * download returns.
     */
    private Exception error;

    public StickersDownloadTask(StickersDownloadListener listener) {
        this.listener = new WeakReference<>(listener);

        Device sandboxDev = DeviceManager.getInstance().findDeviceByFlags(1024);
        cacheDir = sandboxDev.getCacheDirectory(true);
    }

    /**
     * Builds the cache path of one sticker image, for example cache dir /c, category 3 and sticker
     * 7 give /c/3/7.webp.
     */
    private URL stickerUrl(int categoryId, Integer id) {
        return URL.fromFilePath(cacheDir.getPath() + "/" + categoryId + "/" + id + ".webp");
    }

    /**
     * Removes every media-library entity whose device id is "sandbox_rts". Failures are logged and
     * swallowed, so the refresh goes on regardless.
     */
    private static void deleteDbEntries() {
        log("deleteDbEntries");

        try {
            MediaLibrary mlib = MediaLibrary.getInstance();
            MediaPropertyPredicate deviceIDPredicate = new MediaPropertyPredicate(
                    "sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);
            MediaPropertyQuery query = new MediaPropertyQuery(0);
            query.addPredicate(deviceIDPredicate);
            mlib.deleteQueriedEntitiesQuietly(query);
        } catch (Exception ex) {
            RtLog2.error(TAG, "deleteDbEntries failed");
            ex.printStackTrace();
        }
    }

    /**
     * Appends one item per sticker id to the shared list. The flags carry the sticker id, and the
     * asset URL points at the extracted file built by stickerUrl.
     */
    private void addMediaItems(StickerCategory category, ArrayList<MediaItem> mediaItems) {

        int categoryId = category.id;

        for (Integer stickerId : category.stickerIds) {

            String globalId = StickerIds.getGlobalPersistentId(categoryId, stickerId);
            MediaItem item = new MediaItem();
            URL url = stickerUrl(categoryId, stickerId);

            item.setGlobalPersistentID(globalId);
            item.setMediaType(131072);
            item.setTitle(category.name + "_" + url.getFileName());
            item.setArtistId(category.name);
            item.setFlags(stickerId);
            item.setDeviceID("sandbox_rts");
            item.setAssetUrl(url);
            item.setFileName(url.getParentPath());
            mediaItems.add(item);
        }
    }

    /**
     * Runs the download on the calling thread through task.run(), so when this returns the archive
     * is either written or error has been set.
     */
    private void downloadArchive(URL srcURL, URL dst) {
        log("downloadStickersArchive");
        FileDownloadTask task = new FileDownloadTask(srcURL, dst);
        addAuthHeader(task);

        task.setListener(new TransferListener() {
            @Override
            public void onStarted(TransferTask task) {
            }

            @Override
            public void onFailed(TransferTask task, Exception ex) {
                RtLog2.error(TAG, "downloadStickersArchive ");
                if (ex != null) {
                    ex.printStackTrace();
                }

                error = ex;
            }

            @Override
            public void onCompleted(TransferTask task) {
            }
        });

        task.run();
    }

    /**
     * Deletes the whole directory tree and creates it again empty; the result of mkdirs is not
     * checked.
     */
    private static void recreateDir(@NonNull File dir) {
        log("deleteFileEntries");

        IMPUtil.deleteRecursively(dir);
        dir.mkdirs();
    }

    private void addAuthHeader(FileDownloadTask task) {
        String authToken = AuthTokenFactory.createAuthToken();
        task.putHeader("X-RSL-AUTHORIZATION", authToken);
    }

    /**
     * Canonical paths resolve ".." segments before comparing. Adding the separator stops a sibling
     * such as /cache2 from matching /cache. For example, entry "../x" under /c resolves to /x and
     * is rejected.
     */
    private boolean isInside(File file, File dir) throws IOException {

        final String dirPath = dir.getCanonicalPath();
        final String filePath = file.getCanonicalPath();

        final String dirPathWithSlash = dirPath + File.separator;
        return filePath.startsWith(dirPathWithSlash);
    }

    /**
     * Writes each entry under dstDir, reusing one buffer. It throws SecurityException for an entry
     * whose path leaves dstDir, and returns false and stops at the first directory it cannot
     * create.
     */
    private boolean extractZip(File dstDir, ZipInputStream zis) throws IOException {

        boolean ok = true;
        ZipEntry zipEntry;
        byte[] buffer = new byte[8192];

        while ((zipEntry = zis.getNextEntry()) != null) {

            File file = new File(dstDir, zipEntry.getName());
            File dir = zipEntry.isDirectory() ? file : file.getParentFile();

            if (!isInside(file,dstDir)) {
                Log.e("RTSDK", "Invalid or corrupted stickers ZIP file");
                throw new SecurityException("Invalid or corrupted stickers ZIP file!");
            }
            else if (!dir.isDirectory() && !dir.mkdirs()) {
                ok = false;
                break;
            }

            if (zipEntry.isDirectory()) {
                continue;
            }

            // Closed in finally so that a failed write does not leak the file handle.
            FileOutputStream fos = new FileOutputStream(file);

            try {
                // read returns -1 at the end of the current entry, not of the whole archive.
                for (int count; (count = zis.read(buffer)) != -1; ) {
                    fos.write(buffer, 0, count);
                }
            }
            finally {
                fos.close();
            }
        }

        return ok;
    }

    /**
     * Copies the list so later changes by the loader cannot affect it, then releases the waiting
     * worker.
     */
    @Override
    public void onLoaded(List<StickerCategory> items, long version) {
        this.version = version;
        this.categories = new ArrayList<>(items);
        ready.countDown();
    }

    @Override
    protected ArrayList<StickerCategory> doInBackground(ArrayList<StickerCategory> ...params) {
        log("Preparing stickers ...");

        // 1. load categories

        StickerCategoriesLoader categoriesLoader = new StickerCategoriesLoader();
        categoriesLoader.loadCategories(this);

        try {
            // The boolean result is ignored, so a timeout falls through to the null-categories
            // check below.
            ready.await(LATCH_TIMEOUT_MSEC, TimeUnit.MILLISECONDS);

            if (isCancelled()) {
                return null;
            }
        }
        catch (InterruptedException ex) {
            RtLog2.error(TAG, "Interrupted");
            ex.printStackTrace();
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return null;
        }

        // 2. check if content changed

        if (categories == null || categories.isEmpty()) { // error...
            RtLog2.error(TAG, "Stickers processing failed");
            return null;
        }

        log("Checking for changes");

        ArrayList<StickerCategory> prevCategories = params[0];
        // Change is decided only by the list hash, which depends on each element's hashCode and
        // its order. A missing or empty previous list always forces a rebuild.
        boolean changed = (prevCategories == null) || prevCategories.isEmpty() ||
                (categories.hashCode() != prevCategories.hashCode());

        // bypass case: same content...
        if (!changed) {
            log("No changes - skipping");
            return categories;
        }

        // notify listener
        StickersDownloadListener listener = this.listener.get();

        if (listener != null) {
            listener.onStart();
        }

        // 3. db cleanup

        deleteDbEntries();

        // 4. download archive

        recreateDir(cacheDir);

        // The archive sits inside the extraction target and is deleted once extraction ends,
        // whatever the outcome.
        File archive = new File(cacheDir, "stickers.zip");
        downloadArchive(new URL(StickerIds.getArchiveUrl()), new URL(archive));

        if (error != null) {
            RtLog2.error(TAG, "Can't download stickers");
            error.printStackTrace();
            return null;
        }

        // 5. extract

        if (!extractArchive(archive, cacheDir, /*deleteOnFinish=*/true)) {
            RtLog2.error(TAG, "Can't extract stickers");

            // cleanup

            deleteDbEntries();
            recreateDir(cacheDir);
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        log("Building categories");

        // build media items...

        ArrayList<MediaItem> mediaItems = new ArrayList<>();

        // Cancellation is checked before each category so a cancelled run stops before
        // reconciling.
        for (StickerCategory category : categories) {
            if (isCancelled()) {
                return null;
            }

            addMediaItems(category, mediaItems);
        }

        // 6. reconcile with the media library

        try {
            if (isCancelled()) {
                return null;
            }

            log("Reconciling data");
            MediaLibrary mlib = MediaLibrary.getInstance();
            mlib.reconcileDevice("sandbox_rts", mediaItems, null, null, 4, null);
            log("Stickers - Done");
            return categories;
        }
        catch (AbortedException ex) {
            RtLog2.error(TAG, "reconcile stickers failed");
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<StickerCategory> items) {
        super.onPostExecute(items);

        if (isCancelled()) {
            return;
        }

        // drop version in case of failure
        long version = (items != null) ? this.version : 0L;

        StickersDownloadListener listener = this.listener.get();

        // If the listener was collected, the result is dropped without notice.
        if (listener != null) {
            listener.onFinished(items, version);
        }
    }

    /**
     * Turns every extraction failure, including a path-escape SecurityException, into false. The
     * finally block always closes the stream and, when requested, deletes the source even after a
     * failure.
     */
    public boolean extractArchive(File srcFile, File dstDir, boolean deleteOnFinish) {
        log("extractStickersArchive");

        boolean ok;
        ZipInputStream zis;

        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }

        try {
            ok = extractZip(dstDir, zis);
        }
        catch (SecurityException se) {
            ok = false;
            RtLog2.error(TAG, "Corrupted ZIP archive - invalid path!");
            se.printStackTrace();
        }
        catch (IOException ex) {
            ok = false;
            RtLog2.error(TAG, "extractStickersArchive");
            ex.printStackTrace();
        }
        finally {
            try {
                zis.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }

            if (deleteOnFinish && !srcFile.delete()) {
                RtLog2.error(TAG, "failed to delete stickers ZIP file.");
            }
        }

        return ok;
    }

    /**
     * onStart fires only when content changed, on the worker thread; onFinished receives null
     * categories and version 0 when the refresh failed.
     */
    public interface StickersDownloadListener {
        void onStart();
        void onFinished(ArrayList<StickerCategory> categories, long version);
    }
}
