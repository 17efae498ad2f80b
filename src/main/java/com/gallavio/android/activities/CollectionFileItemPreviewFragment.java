/*
 * Shows a collection item that is a file rather than an image. It resolves the item key in the
 * background; a non-blank key is treated as a preview URL whose bitmap is downloaded into the
 * inherited image view, and a blank one makes the info panel fill the page instead. The open
 * button either hands an already downloaded file to an external viewer or asks
 * SaveToDeviceController to download it, setting downloadPending so that the DownloadMonitor
 * callbacks open the file when it arrives. The fragment registers as the monitor's listener for
 * its item in onViewCreated and unregisters in onDestroyView.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.ItemInfo;
import com.gallavio.client.collection.SaveToDeviceController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.StringUtil;

import app.dialog.FileNameParser;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.VersionHolder;

import java.io.File;
import java.util.Collections;

/**
 * Fragment that manages the open item screen.
 */
public class CollectionFileItemPreviewFragment extends CollectionItemPreviewFragment implements DownloadMonitor.DownloadListener {
    /**
     * Set when the user asks to open a file that is not downloaded yet. Only a completion that
     * arrives while it is set opens a viewer. It is volatile so that a write from the click
     * handler is seen by the download callback.
     */
    private volatile boolean downloadPending = false;
    /**
     * Stays false until a path result with a non-blank key arrives. It decides whether the info
     * panel can be toggled and whether the info menu entry is shown.
     */
    private boolean hasPreview = false;
    /**
     * The file from the last completed pending download. Later open clicks reuse it without
     * downloading again; it is held only in memory.
     */
    private File downloadedFile;
    /**
     * Kept so that a restart or onDestroyView can cancel the running lookup.
     */
    private PathLoadTask pathLoadTask;

    /**
     * Maps the extension of the item name to an icon resource through the customization and draws
     * it to the left of the title.
     */
    private void applyFileTypeIcon(CollectionItem item) {
        String filename = item.getName();
        String fileExtension = StringUtil.getFileExtension(filename);

        int iconResId = Controller.getInstance().getCustomization().getIconForExtension(fileExtension);

        Drawable fileTypeIcon = ResourcesCompat.getDrawable(getResources(), iconResId, null);

        TextView title = getTitleView(infoPanel);
        title.setCompoundDrawablesWithIntrinsicBounds(fileTypeIcon, null, null, null);
    }

    private void showOpenError() {
        ErrorNotifier.showErrorKey("collection_file_open_error");
    }

    private void onOpenClicked(View v) {
        openOrDownload();
    }

    private void openOrDownload() {
        if (downloadedFile != null) {
            openWithExternalApp(downloadedFile);
        } else {
            downloadPending = true;
            // Downloads only the current position, wrapped as a one-element list.
            new SaveToDeviceController().saveWithBandwidthCheck(
                    Collections.singletonList(getPosition()), getCollection(),
                    (BaseScreen) getContainerUiScreen());
        }
    }

    private View getPreviewCardView() {
        return getView().findViewById(R.id.filepreview_cardview);
    }

    /**
     * Cancels any earlier lookup first, so that only the newest result reaches onPathResolved.
     */
    private void startPathLoad() {
        if (pathLoadTask != null) {
            pathLoadTask.cancel(true);
        }
        pathLoadTask = new PathLoadTask(path -> onPathResolved(path), getProgressBar());
        pathLoadTask.execute();
    }

    /**
     * hasPreview must be set before loadMetadata, because the panel toggle reached through
     * populateDetails reads it. With a path, metadata loads without opening the panel; without
     * one, loadMetadata(true) ends in toggleInfoPanel, which here forces the panel visible.
     */
    private void onPathResolved(String path) {
        if (StringUtil.isNotBlank(path)) {
            hasPreview = true;
            getPreviewCardView().setVisibility(View.VISIBLE);

            loadPreviewResource(path);
            loadMetadata(false);
        }
        else {
            hasPreview = false;
            getPreviewCardView().setVisibility(View.GONE);

            //we do not have a preview so we populate the info fragment
            //instead of the preview fragment
            loadMetadata(true);
        }
    }

    private ItemInfo getDownloadItem() {
        return getCollection().getItemData(getPosition());
    }

    /**
     * Downloads the bitmap at the given URL. It runs inside the supplier, so it executes on the
     * ResourceLoadTask worker thread and not on the UI thread.
     */
    private static Object toResourceObject(String value) {
        return BitmapUtils.INSTANCE.downloadBitmap(value);
    }

    /**
     * Passing the supplier through setResource stores it as resourceSource, so a recreated view
     * restarts the same download in the base onViewCreated. The explicit ResourceLoadTask loads it
     * now.
     */
    private void loadPreviewResource(String streamingUrl) {
        VersionHolder.ValueSupplier supplier = () -> toResourceObject(streamingUrl);
        setResource(new VersionHolder((String)null).setSupplier(supplier));

        resourceTask = new ResourceLoadTask(this, supplier);
        resourceTask.execute();

        // Draws whatever resource is already held; the downloaded bitmap is applied later, when
        // the task finishes.
        applyResourceToImage();
    }

    private void openWithExternalApp(File file) {
        FileNameParser parser = PlatformLocator.getNameParser();

        String name = parser.stripExtension(parser.getNameFromUrl(file.getPath()));
        Uri uri = Uri.fromFile(file);

        // Preview the file through a third party app, if existing
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (StringUtil.isNotBlank(name)) {
            intent.setDataAndType(uri, name);
        } else {
            intent.setData(uri);
        }
        // Lets the receiving app read the file URI it is handed.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Any failure to start the viewer is reported as an open error, for example when no
        // installed app handles the intent.
        try {
            // Returns without effect when the fragment is detached and has no context.
            if (getContext()!=null) {
                getContext().startActivity(intent);
            }
        } catch (Throwable t) {
            showOpenError();
        }
    }

    @Override
    protected TextView getTitleView(View infoPanel) {
        // Looks the title up in the fragment root instead of the info panel; the infoPanel
        // argument is ignored.
        return (TextView) getView().findViewById(R.id.openitem_lblname);
    }

    @Override
    protected ProgressBar getProgressBar() {
        return (ProgressBar) getView().findViewById(R.id.openitem_iteminfo_progress);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_page_open_collection_file;
    }

    // DownloadMonitor.DownloadListener
    @Override
    public void downloadCompleted(File file) {
        // A null file clears the pending flag without opening anything, and downloadedFile keeps
        // its old value.
        scheduleProgressVisible(false);
        if (downloadPending) {
            if (file!=null) {
                openWithExternalApp(file);
                downloadedFile = file;
            }
            downloadPending = false;
        }
    }

    // DownloadMonitor.DownloadListener
    @Override
    public void downloadProgress(DownloadProgress progress) {
        setOpenItemProgress(progress);
    }

    // DownloadMonitor.DownloadListener
    @Override
    public void downloadScheduled() {
        // Scheduling and starting both show an indeterminate bar until progress updates arrive
        // with a percentage.
        scheduleProgressVisible(true);
        showIndeterminateProgress();
    }

    // DownloadMonitor.DownloadListener
    @Override
    public void downloadStarted() {
        scheduleProgressVisible(true);
        showIndeterminateProgress();
    }

    @Override
    public boolean getIsZoomable() {
        return false;
    }

    @Override
    protected void populateDetails(CollectionItem item, boolean showInfoPanel) {
        super.populateDetails(item, showInfoPanel);
        applyFileTypeIcon(item);
    }

    @Override
    protected boolean toggleInfoPanel(View infoPanel) {
        // With a preview, the card and the info panel are shown alternately: whichever the base
        // toggle makes visible, the card takes the opposite state.
        if (hasPreview) {
            boolean visibleInfo = super.toggleInfoPanel(infoPanel);
            if (visibleInfo) {
                getPreviewCardView().setVisibility(View.GONE);
            } else {
                getPreviewCardView().setVisibility(View.VISIBLE);
            }
            return visibleInfo;
        }
        else {
            //not toggable if we do not have a preview
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters first so that no download callback reaches this destroyed view. The path
        // task is cancelled so that its result never touches a missing view.
        DownloadMonitor.getInstance().setListener(getDownloadItem(), null);
        if (pathLoadTask != null) {
            pathLoadTask.cancel(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(R.id.menuid_fragment_info) != null) {
            // Without a preview the panel is always shown, so the info entry would have nothing to
            // toggle.
            menu.findItem(R.id.menuid_fragment_info).setVisible(hasPreview);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPathLoad();
        View openButton = view.findViewById(R.id.fileprev_btnopen);
        openButton.setOnClickListener(this::onOpenClicked);

        DownloadMonitor downloadMonitor = DownloadMonitor.getInstance();
        // A download for this item may already be running, for example when the view is recreated.
        // Progress is shown at once, because no scheduled or started callback will arrive again.
        if (downloadMonitor.isScheduled(getDownloadItem()) || downloadMonitor.isStarted(getDownloadItem())) {
            scheduleProgressVisible(true);
            showIndeterminateProgress();
        }
        // Registration comes after the state check, so progress set by the check can be updated by
        // later callbacks.
        downloadMonitor.setListener(getDownloadItem(), this);
    }

    protected interface PathCallback {
        void onResult(String path);
    }

    /**
     * Async task to load the file path from the collection.
     */
    private class PathLoadTask extends AsyncTask<Void, Void, String> {
        private final PathCallback callback;
        private final ProgressBar progressView;

        public PathLoadTask(PathCallback callback, ProgressBar progressView) {
            this.callback = callback;
            this.progressView = progressView;
        }

        @Override
        protected String doInBackground(Void... voids) {
            ItemCollection collection = getCollection();
            // The item key serves as the preview path.
            return collection.getItemKey(getPosition());
        }

        @Override
        protected void onPostExecute(String path) {
            View progress = progressView;
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
            PathCallback cb = callback;
            if (cb != null) {
                cb.onResult(path);
            }
        }

        @Override
        protected void onPreExecute() {
            // The lookup runs only while the connection provider reports pending actions.
            // Otherwise it is cancelled before it starts, and because a cancelled AsyncTask never
            // calls onPostExecute, onPathResolved is not called.
            if (!Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                cancel(true);
            } else {
                View progress = progressView;
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
