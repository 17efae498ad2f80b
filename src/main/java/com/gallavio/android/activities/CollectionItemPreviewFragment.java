/*
 * Base fragment for one item of a collection. The collection id and position come from arguments
 * set by withCollectionId and withPosition, and the collection is fetched from CollectionRegistry
 * on each access. The shown resource is a wrapped resource id, a URI string or a Bitmap: it is
 * supplied through setResource, produced off the UI thread by ResourceLoadTask, and drawn by
 * applyResourceToImage into the subsampling image view. Item metadata is loaded by
 * MetadataLoadTask into a cached CollectionItem and rendered by populateDetails into the info
 * panel, which toggleInfoPanel shows and hides. Subclasses override the layout, title view,
 * progress bar, zoom flag and panel toggle.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.DetailsFactory;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.ItemDetails;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.collection.SaveToDeviceController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.Logger;
import executor.SerialExecutor;
import com.gallavio.util.StringUtil;

import app.display.ObjectWrapper;
import app.display.BaseScreen;
import app.display.VersionHolder;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that manages the open item screen.
 */
public class CollectionItemPreviewFragment extends BasicFragment {
    /**
     * Inflated from the view stub in onCreateView, and replaced each time the view is recreated.
     */
    protected View infoPanel;

    /**
     * May be null until onViewCreated runs, or until applyResource finds the view in the activity.
     */
    private GallavioSubsamplingScaleImageView imageView;
    /**
     * The last non-null resource applied. setResource compares it to decide whether to redraw, and
     * onSaveInstanceState saves it.
     */
    private Object resource = null;
    /**
     * Supplier from the latest setResource call. onViewCreated reruns it when the view is created.
     */
    private VersionHolder.ValueSupplier resourceSource = null;
    private ProgressBar progressBar;
    /**
     * Protected so that subclasses can start loads. It is cancelled in onDestroyView.
     */
    protected ResourceLoadTask resourceTask;

    private MetadataLoadTask metadataTask;
    /**
     * Filled lazily by getMetadataItem; isMetadataItemReady reports whether it is set.
     */
    private CollectionItem metadataItem;

    private static final String TAG_LOG = "CollectionItemPreviewFragment";
    private static String collectionIdKey = "EXTRA_PARAM_COLLECTION_ID";
    private static String collectionPositionKey = "EXTRA_PARAM_COLLECTION_POSITION";
    public static final String RESOURCE = "RESOURCE";
    /**
     * Static, so one executor is shared by every instance of this fragment for the loads started
     * in onViewCreated.
     */
    private static SerialExecutor executor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    /**
     * Keeps any existing arguments, so that withCollectionId and withPosition can be chained
     * without losing each other's values.
     */
    private Bundle getOrCreateArguments() {
        Bundle args = getArguments();
        if(args == null) {
            args = new Bundle();
        }
        return args;
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * The cast assumes a label collection, so callers check isLabelCollection first.
     */
    private Label getCollectionLabel() {
        String labelGuid = ((LabelCollection)getCollection()).getLabelGuid();
        Labels labels = new Labels();
        return labels.getLabelByGuid(labelGuid);
    }

    private String getCurrentUsername() {
        return ServiceProvider.createProfileHelper(getContext()).getUserId();
    }

    /**
     * Only labels whose origin is SHARED are handled; other origins are just logged. The item is
     * identified to the remover by its end time as a string. After removal, close shows the
     * container screen again. Any exception, a failed cast included, is logged and not rethrown.
     */
    private void removeFromLabel() {
        try {
            if (!isLabelCollection()) {
                return;
            }
            
            String labelGuid = ((LabelCollection)getCollection()).getLabelGuid();
            Labels labels = new Labels();
            Label label = labels.getLabelByGuid(labelGuid);
            BaseSource labelItemSet = labels.getLabelIcon(getController().getTaskQueue(), label);
            RemoveFromLabelHandler remover = new RemoveFromLabelHandler(labelItemSet);
            if (label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
                List<String> removed = new ArrayList<String>(1);
                String itemDate = String.valueOf(getCollection().getItemData(getPosition()).getEndTime());
                removed.add(itemDate);
                remover.removeJoinedLabelItems(removed, label, (BaseScreen)getContainerUiScreen());
                close();
            } else {
                Logger.info(TAG_LOG, CollectionItemPreviewFragment::removeUnsupportedMessage);
            }
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, CollectionItemPreviewFragment::removeFailedMessage, e);
        }
    }

    /**
     * A percentage of 0 keeps the bar indeterminate; for example, 45 gives a determinate bar at 45
     * of a maximum of 100.
     */
    private void updateProgress(DownloadProgress progress) {
        if (progressBar!=null) {
            int percent = progress.getPercent();
            progressBar.setMax(100);
            progressBar.setProgress(percent);
            progressBar.setIndeterminate(percent==0);
        }
    }

    private void setProgressIndeterminate() {
        if (progressBar!=null) {
            progressBar.setIndeterminate(true);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar!=null) {
            // INVISIBLE rather than GONE keeps the bar's layout space, so the surrounding views do
            // not shift.
            progressBar.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        }
    }

    private void close() {
        getController().getConnectionProvider().showScreen((BaseScreen)getContainerUiScreen());
    }

    private static String removeUnsupportedMessage() {
        return "Cannot remove the item from the label: in this view we support only items belong to shared labels";
    }

    private static String removeFailedMessage() {
        return "Cannot remove the item from the label";
    }

    protected ItemCollection getCollection() {
        // Needs arguments set through withCollectionId; a missing id reads as 0.
        return CollectionRegistry.get(getArguments().getLong(collectionIdKey));
    }

    protected TextView getTitleView(View infoPanel) {
        return (TextView) infoPanel.findViewById(R.id.openitem_lblname);
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    protected int getLayoutResId() {
        return R.layout.view_page_open_item;
    }

    protected int getPosition() {
        // A position that was never set reads as 0.
        return getArguments().getInt(collectionPositionKey);
    }

    protected boolean isLabelCollection() {
        return (getCollection() instanceof LabelCollection);
    }

    public void freeBitmap() {
        // no-action by default
    }

    public boolean getIsZoomable() {
        return false;
    }

    protected MessageResolver getLocalization() {
        return getController().getStorage();
    }

    /**
     * First called from MetadataLoadTask on a worker thread. A null result is not cached, so the
     * next call asks the collection again.
     */
    public final CollectionItem getMetadataItem() {
        // Cached access
        if(metadataItem == null) {
            metadataItem = getCollection().getItem(getPosition());
        }
        return metadataItem;
    }

    public Object getResource() {
        return resource;
    }

    protected void showIndeterminateProgress() {
        // Posted to the UI thread, so download callbacks on any thread may call it; the same holds
        // for scheduleProgressVisible and setOpenItemProgress.
        getContainerActivity().runOnUiThread(this::setProgressIndeterminate);
    }

    public boolean isImageZoomed() {
        if(imageView != null) {
            return imageView.isZoomedIn();
        } else {
            return false;
        }
    }

    public final boolean isMetadataItemReady() {
        return metadataItem != null;
    }

    protected void onInfoPanelToggled(boolean hide) {
    }

    protected void scheduleProgressVisible(boolean show) {
        getContainerActivity().runOnUiThread(() -> setProgressVisible(show));
    }

    protected void showDefaultImage() {
        // Only when nothing has been applied and the fragment is attached to an activity.
        // onInfoPanelToggled(true) then notifies subclasses.
        if(imageView != null && resource == null && this.getActivity() != null) {
            Context context = this.getActivity();
            imageView.setBackground(context.getResources().getDrawable(2131231686));
            onInfoPanelToggled(true);
        }
    }

    protected void applyResource(Object object) {
        Logger.traceWith(TAG_LOG, () -> resourceLogMessage(object));
        // A null value is ignored, so any image already shown stays.
        if (object == null) {
            return;
        }

        resource = object;
        // Falls back to finding the image view in the activity when onViewCreated has not stored
        // it.
        if (imageView == null && this.getActivity() != null) {
            FragmentActivity currentActivity = this.getActivity();
            imageView = (GallavioSubsamplingScaleImageView) currentActivity.findViewById(R.id.openitem_image);
        }

        if (imageView != null) {
            applyResourceToImage();
        }
    }

    protected void applyResourceToImage() {
        // Draws only the three supported kinds; any other or null resource leaves the view
        // unchanged. imageView must be set when one of those kinds is held.
        if (resource instanceof ObjectWrapper) {
            imageView.setImage(ImageSource.resource((Integer)((ObjectWrapper)resource).getValue()));
        } else if (resource instanceof String) {
            String path = (String) resource;
            if (path != null) {
                imageView.setImage(ImageSource.uri(path));
            }
        } else if (resource instanceof Bitmap) {
            Bitmap bmp = (Bitmap) resource;
            if (bmp != null) {
                imageView.setImage(ImageSource.bitmap(bmp));
            }
        }
    }

    protected void loadMetadata(final boolean showInfoPanel) {
        // Cancel current task if any
        if(metadataTask != null) {
            metadataTask.cancel(true);
        }

        // Start metadata load task
        metadataTask = new MetadataLoadTask(item -> onMetadataReady(showInfoPanel, item), getProgressBar());
        metadataTask.execute();
    }

    private void onMetadataReady(boolean showInfoPanel, CollectionItem item) {
        populateDetails(item, showInfoPanel);
    }

    /**
     * The title is always set and the detail table is always cleared. Rows and the panel toggle
     * happen only when showInfoPanel is true. Because the last step toggles, a panel that is
     * already visible gets hidden.
     */
    protected void populateDetails(CollectionItem item, boolean showInfoPanel) {
        ItemDetails details = DetailsFactory.create(item, getLocalization());
        String title = details.getTitle();
        getTitleView(infoPanel).setText(title != null ? title : "");

        ViewGroup tableLayout = (ViewGroup) infoPanel.findViewById(R.id.openitem_layitemdetails);
        tableLayout.removeAllViews();

        if (showInfoPanel) {
            List<ItemDetails.DetailEntry> itemDetails = details.getDetails();
            if (itemDetails != null) {
                for (ItemDetails.DetailEntry d : itemDetails) {
                    View detailView = ItemDetailViewFactory.createItemDetailView(getActivity(), d.label, d.value);
                    tableLayout.addView(detailView);
                }
            }

            if (isLabelCollection()) {
                Label collectionLabel = getCollectionLabel();
                // Text for the label's id and the item's user id; a blank result adds no row.
                String sharedBy = LabelsItemInfoFactory.create().getLabelsText(collectionLabel.getId(), item.getUserId());
                if(!StringUtil.isBlank(sharedBy)) {
                    MessageResolver localization = getLocalization();
                    View sharedByDetailView = ItemDetailViewFactory.createItemDetailView(getActivity(), localization.getString("shared_by_info"), sharedBy);
                    tableLayout.addView(sharedByDetailView);
                }
            }

            toggleInfoPanel(infoPanel);
        }
    }

    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        // Back key events on the panel are consumed and toggle it, so back closes the panel and
        // does not leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toggleInfoPanel(v);
            return true;
        }
        return false;
    }

    /**
     * Shows or hides the info panel. Returns true if the panel is now visible.
     */
    protected boolean toggleInfoPanel(View infoPanel) {
        // Hides a visible panel and returns false. Otherwise it shows the panel and gives it focus
        // so that its key listener gets the back key, and a click on the panel toggles it again.
        int visibility = infoPanel.getVisibility();
        if (visibility == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
            return false;
        }
        infoPanel.setVisibility(View.VISIBLE);
        infoPanel.setClickable(true);
        infoPanel.setFocusableInTouchMode(true);
        infoPanel.requestFocus();
        infoPanel.setOnKeyListener(this::handleBackKey);
        infoPanel.setOnClickListener(this::toggleInfoPanel);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_collection_item, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        ViewStub stub = view.findViewById(R.id.stub_infopanel);
        infoPanel = stub.inflate();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The metadata task is cancelled only here, so it can outlive a destroyed view and still
        // deliver results until then.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        Logger.traceWith(TAG_LOG, () -> destroyViewMessage());
        super.onDestroyView();

        // Subclass hook for releasing images, called before the resource task is cancelled.
        freeBitmap();

        if (resourceTask != null) {
            resourceTask.cancel(true);
        }
        if (imageView != null) {
            // Clears the tap listener, which refers to the activity, from the view being
            // discarded.
            imageView.setSingleTapListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menuid_fragment_info) {
            loadMetadata(true);
        } else if (itemId == R.id.menuid_savetogallery) {
            // The save action returns false, so the selection still goes on to other handlers;
            // unknown items also return false.
            new SaveToDeviceController().saveWithBandwidthCheck(
                    SingletonListHelper.singletonListOf(getPosition()), getCollection(),
                    (BaseScreen) getContainerUiScreen());
            handled = false;
        } else if (itemId == R.id.menuid_removefromlabel) {
            removeFromLabel();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(R.id.menuid_removefromlabel) != null) {
            MenuItem removeFromLabel = menu.findItem(R.id.menuid_removefromlabel);
            boolean isLabelCollection = isLabelCollection();
            String guid = getCollection().getItemGuid(getPosition());
            // The entry is visible only in a label collection, and only when the item's guid
            // equals the current user id.
            boolean userIsYou = getCurrentUsername().equals(guid);
            removeFromLabel.setVisible(isLabelCollection && userIsYou); // this action is available only for items belongs to my collection labels
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.traceWith(TAG_LOG, () -> saveStateMessage());
        // Only Integer and String resources go into the bundle; a Bitmap or wrapped id is not
        // saved and must be supplied again.
        if (resource instanceof Integer) {
            outState.putInt(RESOURCE, (int) resource);
        } else if (resource instanceof String) {
            outState.putString(RESOURCE, (String) resource);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.traceWith(TAG_LOG, () -> viewCreatedMessage());
        imageView = (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);

        GallavioSubsamplingScaleImageView.SingleTapListener listener = null;
        try {
            // An activity that is not a SingleTapListener is logged, and the view gets no tap
            // listener.
            listener = (GallavioSubsamplingScaleImageView.SingleTapListener)getActivity();
        } catch (ClassCastException cce) {
            Logger.errorWith(TAG_LOG, CollectionItemPreviewFragment::castErrorMessage);
        }
        if (listener != null) {
            imageView.setSingleTapListener(listener);
        }
        if (savedInstanceState != null) {
            // Restores the resource saved by onSaveInstanceState, which applyResourceToImage below
            // draws if it is a supported kind.
            resource = savedInstanceState.get(RESOURCE);
        }
        imageView.setZoomable(this.getIsZoomable());

        progressBar = (ProgressBar) view.findViewById(R.id.openitem_progress);

        // A supplier given before the view existed, or kept from an earlier view, is run now on
        // the shared executor.
        if (resourceSource != null) {
            resourceTask = new ResourceLoadTask(this, resourceSource);
            resourceTask.executeOnExecutor(executor);
        }

        applyResourceToImage();
    }

    private static String castErrorMessage() {
        return "unable to cast activity to singletaplistener";
    }

    private String destroyViewMessage() {
        return "onDestroyView() "+this;
    }

    private String saveStateMessage() {
        return "onSaveInstanceState() "+this;
    }

    private String viewCreatedMessage() {
        return "onViewCreated() "+this;
    }

    public void setOpenItemProgress(DownloadProgress progress) {
        getContainerActivity().runOnUiThread(() -> updateProgress(progress));
    }

    /**
     * Sets the resource displayed by the fragment. The resource could be a String
     * (typically a path to a local file), a Bitmap or a wrapped drawable resource id.
     */
    public void setResource(VersionHolder resourceVersion) {
        Logger.traceWith(TAG_LOG, () -> resourceChangeMessage(resourceVersion));
        resourceSource = resourceVersion.getSupplier();

        if (!resourceVersion.matchesVersion(resource)) {
            applyResource(resourceVersion.getSuggestedVersion());
        } else {
            Logger.debugWith(TAG_LOG, () -> sameResourceMessage());
        }
    }

    private String resourceChangeMessage(VersionHolder holder) {
        return "setResource "+holder+ "(was: "+resource+')';
    }

    private static String sameResourceMessage() {
        return "It is the same resource or a neater version, no need to redraw";
    }

    private static String resourceLogMessage(Object obj) {
        return "setResourceInternal: "+obj;
    }

    @NonNull
    @Override
    public String toString() {
        return "CollectionItemPreviewFragment";
    }

    public CollectionItemPreviewFragment withCollectionId(Long id) {
        Bundle args = getOrCreateArguments();
        args.putLong(collectionIdKey, id);
        setArguments(args);
        return this;
    }

    public CollectionItemPreviewFragment withPosition(int position) {
        Bundle args = getOrCreateArguments();
        args.putInt(collectionPositionKey, position);
        setArguments(args);
        return this;
    }

    /**
     * Holds the fragment weakly, so a long load does not keep it alive; when the fragment has been
     * collected, the result is dropped.
     */
    protected static class ResourceLoadTask extends AsyncTask<Void, Void, Object> {
        private VersionHolder.ValueSupplier resourceSource;
        private WeakReference<CollectionItemPreviewFragment> fragmentRef;

        protected ResourceLoadTask(CollectionItemPreviewFragment currentFragment, VersionHolder.ValueSupplier resourceSource) {
            this.fragmentRef = new WeakReference<>(currentFragment);
            this.resourceSource = resourceSource;
        }

        private void setPreviewVisibility(int visibility) {
            if (fragmentRef.get() != null) {
                ProgressBar progressBar = fragmentRef.get().getProgressBar();
                progressBar.setVisibility(visibility);
            }
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs the supplier on the worker thread, for example a bitmap download.
            return resourceSource.get();
        }

        @Override
        protected void onPostExecute(Object resource) {
            super.onPostExecute(resource);

            if (fragmentRef.get() != null) {
                setPreviewVisibility(View.GONE);

                fragmentRef.get().applyResource(resource);

                //show the default image when the item has not a valid
                //image to show (i.e. broken image)
                if(resource == null) {
                    fragmentRef.get().showDefaultImage();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setPreviewVisibility(View.VISIBLE);
        }

    }

    protected interface MetadataCallback {
        void onResult(CollectionItem item);
    }

    protected class MetadataLoadTask extends AsyncTask<Void, Void, CollectionItem> {
        private final MetadataCallback callback;
        private final ProgressBar progressView;

        public MetadataLoadTask(MetadataCallback callback, ProgressBar progressView) {
            this.callback = callback;
            this.progressView = progressView;
        }

        @Override
        protected CollectionItem doInBackground(Void... voids) {
            // Runs on the worker thread and fills the fragment's metadata cache.
            return getMetadataItem();
        }

        @Override
        protected void onPostExecute(CollectionItem item) {
            View progress = progressView;
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
            // A null item shows a localized error message, and the callback is skipped.
            if (item == null) {
                Controller.getInstance().getConnectionProvider().showMessage(getLocalization().getString("collection_metadata_load_error"));
            }
            else {
                MetadataCallback cb = callback;
                if (cb != null) {
                    cb.onResult(item);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // With the cache already filled, the task always runs. Otherwise it runs only while
            // the connection provider reports pending actions, and is cancelled before starting
            // when none are pending.
            if (!isMetadataItemReady()) {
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

}
