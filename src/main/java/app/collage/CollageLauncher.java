/*
 * Turns a selection of item ids into a photo collage. onItemsAction rejects fewer than two ids.
 * Otherwise a PrepareCollageTask shows a progress dialog and resolves the ids to media items off
 * the main thread. Back on the main thread it checks that every id resolved and that at least two
 * items are photos, and only then does launchCollage open the viewer. The viewer is kept in
 * viewerHolder so later activity results reach it, and its completion handler exports the first
 * returned item. Failures appear as messages taken from Controller's string storage.
 */
package app.collage;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsManager;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.media.export.CollageExporter;
import app.media2.HybridMediaItemSource;
import app.media2.MediaItemSource;
import app.mediaquery.LocalMediaQuery;
import app.mediaquery.RemoteMediaQuery;
import app.plugins.SyncSource;
import app.story.FragmentPlaybackHost;
import app.story.PlaybackHost;
import java.util.Optional;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.ActivityResultHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.PhotoCollageViewer;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CollageLauncher implements ActivityResultHandler {

    /**
     * Empty until launchCollage creates a viewer, and onActivityResult forwards results only while
     * it holds one. If createCollageViewer throws, the value from any earlier launch stays.
     */
    private Optional<PhotoCollageViewer> viewerHolder = Optional.empty();
    /**
     * Fragment-backed host that supplies the Context for the cache directory and the dialog,
     * creates the viewer, and is passed to the exporter.
     */
    private final PlaybackHost fragmentHost;

    /**
     * Runs on the main thread from onPostExecute. On that path validate has already required at
     * least two photos, so items.size() is at least 2 and COLLAGE is chosen. STICKER is reached
     * only through launchCollageFrom with a one-item list.
     */
    private void launchCollage(List<MediaItem> items) {
        AnalyticsManager.monitor.trackEvent(Event.COLLAGE_START);

        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("option_native_sharing", true);
        options.put("option_custom_action_enabled", false);
        options.put("option_exit_collage_editor_after_save", true);
        // Saved collages go to the host context's cache directory.
        options.put("option_saved_photos_directory", cacheDirectory());
        //if there are 2 or more selected mediaItems for collage then it is a montage(collage)
        if (items.size() > 1) {
            options.put("option_collage_display_context", PhotoCollageViewer.CollageDisplayContext.COLLAGE);
        } else {
            //there is only 1 image for collaging, it is a montage(collage) sticker
            options.put("option_collage_display_context", PhotoCollageViewer.CollageDisplayContext.STICKER);
        }

        try {
            // Stored before createPhotoCollage so that forwarded activity results can reach the
            // viewer. If createPhotoCollage then throws, the new viewer stays stored.
            this.viewerHolder = Optional.of(fragmentHost.createCollageViewer());
            viewerHolder.get()
                    .createPhotoCollage(
                            items,
                            options,
                            2233, new CollageCompletionHandler()
                    );
        } catch (Exception e) {
            // A failure in either step is logged and shown as the collage_create_error message,
            // and nothing is rethrown.
            Logger.errorWithCause("CollageViewer", CollageLauncher::collageErrorMessage, e);
            showCreateError();
        }
    }

    private static String collageErrorMessage() {
        return "Failed to launch collage viewer";
    }

    /**
     * Inner, non-static class, so it reaches the launcher's host through CollageLauncher.this when
     * exporting.
     */
    private class CollageCompletionHandler implements PhotoCollageViewer.CollageViewingCompletionHandler {

        @Override
        public void onViewingCompleted(List<MediaItem> selectedMediaItems, Exception exception) {
            // An exception is logged; a cancel also arrives as one, so no error is shown. A null or
            // empty list exports nothing, and otherwise only the first item is exported.
            if (exception != null) {
                Logger.errorWithCause("CollageViewer", CollageLauncher::collageErrorMessage, exception);
            }
            if (selectedMediaItems != null && !selectedMediaItems.isEmpty()) {
                new CollageExporter().save(selectedMediaItems.get(0), Optional.of(getHost(CollageLauncher.this)));
            }
        }
    }


    private static void forwardActivityResult(
            int requestCode, int resultCode, Intent data, PhotoCollageViewer it) {
        it.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing until launchCollage has stored a viewer, so results that arrive earlier are
        // dropped.
        viewerHolder.ifPresent(it -> forwardActivityResult(requestCode, resultCode, data, it));
    }

    /**
     * Static bridge over a private member that takes the launcher explicitly; launchCollageFrom,
     * getHost and repositoryOf follow the same pattern.
     */
    static void notifyTooFew(CollageLauncher launcher) {
        launcher.showTooFewPictures();
    }

    /**
     * AsyncTask runs onPreExecute, then doInBackground on a worker thread, then onPostExecute on
     * the main thread. countPhotos is therefore set before it is dismissed.
     */
    private class PrepareCollageTask extends AsyncTask<Void, Integer, List<MediaItem>> {

        final List<Long> selectedIds;

        DialogHelper.DialogHandle countPhotos;

        final SyncSource selection;

        final MessageResolver strings;

        final ScreenNavigator messenger;

        /**
         * The string store and message sink are captured when the task is built and reused later
         * by validate.
         */
        public PrepareCollageTask(List<Long> selectedItems, SyncSource uploadedItems) {
            selectedIds = selectedItems;
            selection = uploadedItems;
            messenger = Controller.getInstance().getConnectionProvider();
            strings = Controller.getInstance().getStorage();
        }

        /**
         * The photo count is checked first, so a non-null list with fewer than two photos shows
         * the too-few message even when some ids are also missing. Example: 3 ids resolving to one
         * photo and two videos gives a count of 1, which is too few. 3 ids resolving to 2 photos
         * passes the count but fails the size check and shows the still-uploading message. A null
         * list skips the first check and fails the second.
         */
        private boolean validate(List<MediaItem> mediaItems) {
            //if there is only 1 or 0 MediaItem selected for the collage then show dialog
            if (mediaItems != null && countPhotoItems(mediaItems) < 2) {
                CollageLauncher.notifyTooFew(CollageLauncher.this);
                return false;
            }
            if (mediaItems == null
                    || mediaItems.size() != selectedIds.size()) {
                String msg = strings.getString("common_the_items_you_selected_are_still_uploading_try_again_later");
                messenger.showMessage(msg);
                return false;
            }
            return true;
        }

        /**
         * Counts synchronously: fromIterable emits on the calling thread, so blockingGet returns
         * without switching threads.
         */
        private long countPhotoItems(List<MediaItem> mediaItems) {
            Observable<MediaItem> items = Observable.fromIterable(mediaItems);
            return items.filter(PrepareCollageTask::isPhoto).count().blockingGet();
        }

        /**
         * Declared throws Throwable to fit RxJava's Predicate.
         */
        private static boolean isPhoto(MediaItem item) throws Throwable {
            return item.getMediaType().equals(MediaType.PHOTO);
        }

        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            // Resolve the selected ids to media items
            return createRepository().getMediaItemsByIds(selectedIds, selection);
        }

        @Override
        protected void onPostExecute(List<MediaItem> items) {
            // Dismissed before validation so the dialog closes on every outcome.
            countPhotos.dismiss();
            if (validate(items)) {
                launchCollage(items);
            }
        }

        @Override
        protected void onPreExecute() {
            DialogHelper dlg = PlatformLocator.getDialogs();
            DialogHelper.DialogOptions dialogOptions = new DialogHelper.DialogOptions();
            String message = strings.getString("get_content_preparing_message");
            dialogOptions.message = message;
            dialogOptions.timeoutMillis = 500L;
            // The dialog is built on the host fragment's Context.
            countPhotos = dlg.createDialog(getHost(CollageLauncher.this).getContext(), dialogOptions);
        }
    }

    static void launchCollageFrom(CollageLauncher launcher, List list) {
        launcher.launchCollage(list);
    }

    static PlaybackHost getHost(CollageLauncher launcher) {
        return launcher.fragmentHost;
    }

    static MediaItemSource repositoryOf(CollageLauncher launcher) {
        return launcher.createRepository();
    }

    /**
     * Builds a new hybrid source on every call, pairing a local and a remote query, each over its
     * own resolveBackend lookup.
     */
    private MediaItemSource createRepository() {
        return new HybridMediaItemSource(
                new LocalMediaQuery(resolveBackend()),
                new RemoteMediaQuery(resolveBackend())
        );
    }

    /**
     * Private: instances come only from create, which returns them typed as ActivityResultHandler.
     */
    private CollageLauncher(Fragment fragment) {
        this.fragmentHost = new FragmentPlaybackHost(fragment);
    }

    public static ActivityResultHandler create(Fragment fragment) {
        return new CollageLauncher(fragment);
    }

    private SyncSource resolveBackend() {
        return Controller.getInstance().getTaskQueue().getSource(2048);
    }

    @Override
    public boolean onItemsAction(List<Long> selectedItems, SyncSource uploadedItems) {
        // Cheap check on the raw ids before any lookup; validate repeats the count on the resolved
        // photos. Returns false when nothing started and true once the task is queued.
        if (selectedItems.size() < 2) {
            showTooFewPictures();
            return false;
        }
        new PrepareCollageTask(selectedItems, uploadedItems).execute();
        return true;
    }

    /**
     * Uses the host's Context; the result becomes the saved-photos directory option.
     */
    private File cacheDirectory() {
        return fragmentHost.getContext().getCacheDir();
    }

    private void showTooFewPictures() {
        MessageResolver strings = Controller.getInstance().getStorage();
        ScreenNavigator messenger = Controller.getInstance().getConnectionProvider();
        // The quantity string is chosen with a count of 2.
        messenger.showMessage(strings.getQuantityString(
                "collage_too_few_pictures_selected_toast",
                2));
    }

    private void showCreateError() {
        ScreenNavigator messenger = Controller.getInstance().getConnectionProvider();
        MessageResolver strings = Controller.getInstance().getStorage();
        messenger.showMessage(strings.getString("collage_create_error"));
    }
}
