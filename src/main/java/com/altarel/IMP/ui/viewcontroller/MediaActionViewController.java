/*
 * Builds the action menu for the selected media entities and runs the chosen action: share,
 * delete, resume a transfer, save a story or upgrade one. configure, or the four-argument
 * constructor, must run first, because selection and filter start null and menu building and the
 * share, delete and save paths read them. Menu entries carry the action id as their value and, for
 * transfers, the Transfer as their tag; onMenuItemSelected passes both to dispatchAction. Progress
 * reaches the Delegate as will-perform, action-did-complete and presentation-did-complete calls,
 * and ShareController answers through onFinished and onCopied. Saving under a new title passes
 * through a TextInputDialog, RealTimesTitleHandler and ExistingGroupLookupTask before it ends in
 * onCopied.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.editor.TextInputDialog;

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds2;

import app.media4.AppConfigHolder;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.MediaTypeSet;
import app.media4.RtLog2;
import app.media4.ShareController;
import app.media4.ToastNotifier;
import app.media4.TransferManager;

public class MediaActionViewController implements ShareController.SelectionCallback,
        ShareController.GroupCopyCallback {
    // MediaActionViewController Delegate.
    public interface Delegate {
        /**
         * The will-perform call comes before an action starts. Action-did-complete follows only
         * the two save actions, with the new or saved group as its result.
         * Presentation-did-complete carries a flag that is true only for a finished transfer of
         * type 0 with nothing to report.
         */
        void mediaActionViewControllerWillPerformAction(MediaActionViewController controller, int actionId);
        void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int actionId, Object result);
        void mediaActionViewControllerPresentationDidComplete(MediaActionViewController controller, int actionId, boolean isComplete);
    }

    // Action identifiers.
    private static final int ACTION_SHARE = 1;
    /**
     * These ids serve both as menu item values and as the entries looked up in filter, so the
     * filter holds action ids; on a TV, ids 13, 1 and 2 are removed from it.
     */
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_RESUME_TRANSFER = 13;
    private static final int ACTION_SHOW_LOCATION = 36;
    private static final int ACTION_UPGRADE_REALTIMES = 37;
    private static final int ACTION_SAVE_REALTIMES = 38;

    // Members
    private boolean notifyOnFinish = true;
    /**
     * Assigned by configure or the four-argument constructor; the other constructors leave it
     * null.
     */
    private Selection selection;
    private MediaTypeSet filter;
    private Delegate delegate;
    private ShareController shareManager;

    // Public methods (overridden).

    @Override
    public void onCopied(RealTimesGroup srcGroup, RealTimesGroup newGroup, Exception error) {
        // Reached from ShareController after a copy, through GroupActionForwarder after a
        // confirmed duplicate, and directly from saveGroupWithTitle for a group that is already
        // saved.
        handleActionResult(srcGroup, newGroup, error);
    }

    @Override
    public void onFinished(ShareController manager, int transferType, String destId, List<MediaEntity> succeeded, List<MediaEntity> skipped, List<MediaEntity> failed, List<Exception> errors) {
        // The transfer type is handed to the delegate as the action id below. Type 8 only logs
        // each error, type 4 tells the user about each NotEnoughStorageException and ignores any
        // other error, and type 14 goes to showImportErrors.
        if (transferType == 8) {

            if ((errors != null) && (errors.size() != 0)) {
                for (Exception error : errors) {
                    RtLog2.errorWithCause("RP-Share", error.getMessage(), error);
                }
            }
        } else if (transferType == 4) {
            if ((errors != null) && (errors.size() != 0)) {
                for (Exception error : errors) {
                    if (error instanceof NotEnoughStorageException) {
                        ((NotEnoughStorageException) error).notifyUser();
                    }
                }
            }
        } else if (transferType == 14) {
            showImportErrors(succeeded, skipped, failed, errors);
        }

        // Only type 0 can report completion as true, and only when succeeded, skipped, failed and
        // errors are all null or empty; for example, one failed entity makes it false. Every other
        // type reports false.
        if (transferType == 0) {
            notifyPresentationDidComplete(transferType, isEmptyList(succeeded) && isEmptyList(failed) && isEmptyList(skipped) && isEmptyList(errors));
        }
        else {
            notifyPresentationDone(transferType);
        }
    }

    // Private methods.

    private void handleActionResult(RealTimesGroup srcGroup, RealTimesGroup newGroup, Exception error) {
        // With an error, neither the toast nor the delegate callback happens, so the delegate
        // hears nothing more about this save.
        if (error == null) {
            if (notifyOnFinish) {
                ToastNotifier.getInstance().showMessage(AppConfigHolder.getAppConfig().getStorySavedMessage());
            }

            if (delegate != null) {
                delegate.mediaActionViewControllerActionDidComplete(this, ACTION_SAVE_REALTIMES, newGroup);
            }
        }
    }

    /**
     * Null counts as empty, so null lists from ShareController are treated the same as empty ones.
     */
    private boolean isEmptyList(List<?> list) {
        return ((list == null) || (list.size() == 0));
    }

    private void saveSelectedGroup() {
        // The first entity must be a RealTimesGroup or the cast throws; this path sends no
        // presentation-done, and completion arrives later through onCopied as action-did-complete.
        notifyWillPerformAction(ACTION_SAVE_REALTIMES);

        RealTimesGroup group = (RealTimesGroup) selection.firstEntity();
        saveGroupWithTitle(group);
    }

    private void saveRealTimesInBackground(List<MediaItem> items) {
        notifyWillPerformAction(ACTION_UPGRADE_REALTIMES);

        final RealTimesGroup group = (RealTimesGroup) selection.firstEntity();
        // The scene count is copied from the theme and prepareForSave runs on the calling thread,
        // both before the background work starts.
        group.setSceneCount(group.getTheme().getSceneCount());

        group.prepareForSave();

        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The single group is wrapped in a list because reconcileStories takes a list of
                // stories.
                List groupList = new ArrayList();
                groupList.add(group);

                // 1. Replace virtual media items by their actual media items.

                try {
                    List<MediaItem> items = group.getItems();
                    // The snapshot lets the loop read the old entries while the same list object
                    // is cleared and refilled, giving one replacement per entry in the original
                    // order.
                    List<MediaItem> itemsCopy = new ArrayList<MediaItem>(items);

                    items.clear();

                    for (MediaItem item : itemsCopy) {
                        if (item.isVirtual()) {
                            VirtualMediaItem virtualItem = (VirtualMediaItem) item;
                            // A virtual item becomes its device match when one exists, and its
                            // secondary item otherwise.
                            MediaItem actualItem = virtualItem.withDeviceMatch();
                            if (actualItem != null) {
                                items.add(actualItem);
                            } else {
                                items.add(virtualItem.getSecondaryItem());
                            }
                        } else {
                            items.add(item);
                        }
                    }

                    // 2. Reconcile the RealTimes group with the media library.

                    MediaLibrary library = MediaLibrary.getInstance();
                    // Runs after the replacement, so the library sees the group with its swapped
                    // items.
                    library.reconcileStories(groupList, null, 8, 64, 4, null);
                } catch (AbortedException e) {
                    // An abort returns false, so onPostExecute skips both the delegate call and
                    // the toast.
                    RtLog2.errorWithCause("RP-RealTimes", "RealTimes save failed.", e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    return;
                }
                if (delegate != null) {
                    delegate.mediaActionViewControllerActionDidComplete(MediaActionViewController.this, ACTION_UPGRADE_REALTIMES, group);
                }

                if (notifyOnFinish) {
                    ToastNotifier.getInstance().showMessage(AppConfigHolder.getAppConfig().getStorySavedMessage());
                }
            }
        }).execute();

        // Fires as soon as execute returns, so the delegate sees presentation-done for the upgrade
        // before the background save finishes and before action-did-complete.
        notifyPresentationDone(ACTION_UPGRADE_REALTIMES);
    }

    private void confirmDelete() {
        // Built now, so the dialog callback deletes the entities selected at this moment even if
        // configure replaces the field while the dialog is open.
        final Selection copy = new Selection(selection.getEntities());
        final int count = copy.size();
        Resources r = getResources();
        // The singular title is used only for exactly one entity; zero or several entities get the
        // plural.
        final int titleId = (count == 1) ? ResourceIds2.RP_Delete_Item_QMARK : ResourceIds2.RP_Delete_Items_QMARK;
        final String title = r.getString(titleId);

        OptionDialogController.showListWithTitleResource(
                ResourceIds2.RP_Delete_Title, title, ResourceIds2.RP_Delete, ResourceIds2.RP_Cancel, null,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int buttonId) {
                        // Button 1 confirms; a cancel makes no delegate call at all, not even
                        // presentation-done.
                        if (buttonId == 1) {
                            notifyWillPerformAction(ACTION_DELETE);
                            shareManager.unshare(copy, MediaActionViewController.this);
                        }
                    }
                });

    }

    private void showRestrictedAlert() {
        // Informational only; the share that triggered it is dropped because canProceedWithGroups
        // returns false right after showing it.
        OptionDialogController.showFromResources(ResourceIds2.Playlist_Already_Exists, ResourceIds2.Title_Use_Unique_Name, ResourceIds2.RP_OK, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int buttonId) {
                // Do nothing.
            }
        });
    }

    private Resources getResources() {
        return ApplicationState.getInstance().getResources();
    }

    private void notifyPresentationDone(int actionId) {
        // Always reports false; only onFinished for type 0 can pass true.
        notifyPresentationDidComplete(actionId, false);
    }

    private void notifyPresentationDidComplete(int actionId, boolean result) {
        if (delegate != null) {
            delegate.mediaActionViewControllerPresentationDidComplete(this, actionId, result);
        }
    }

    private void saveGroupWithTitle(RealTimesGroup group) {
        ShareController manager = ShareController.getInstance();

        // An already saved group skips the title prompt and is treated as a successful copy onto
        // itself, so the toast and action-did-complete still follow.
        if (manager.isSavedGroup(group)) {
            onCopied(group, group, null);

            return;
        }

        TextInputDialog dlg = new TextInputDialog();

        dlg.setInitialText(group.getTitle());
        // The dialog starts with the current title, and RealTimesTitleHandler takes over when it
        // closes.
        dlg.showModal(new RealTimesTitleHandler(this, dlg, group));
    }

    private void resumeTransfer(Transfer transfer) {
        // Will-perform and presentation-done bracket the synchronous call, so the delegate gets
        // both before this method returns.
        notifyWillPerformAction(ACTION_RESUME_TRANSFER);
        transfer.failWithCode(1);
        notifyPresentationDone(ACTION_RESUME_TRANSFER);
    }

    private void startSelectionAction(Selection selection) {
        List<RealTimesGroup> groups = selection.getVideoStories();

        // One story with a restricted theme blocks the whole share, shows the alert and sends no
        // delegate call.
        if (canProceedWithGroups(groups)) {
            notifyWillPerformAction(ACTION_SHARE);
            shareManager.shareSelection(selection, this);
        }
    }

    private void addAlbumMenuItems(Menu menu, AlbumGroup group) {
        // Each entry needs both its action id in filter and ShareController's approval for this
        // entity.
        if (filter.contains(ACTION_SHARE) && shareManager.isShareable(group)) {
            menu.addItemFromResource(ResourceIds2.RP_Share, ACTION_SHARE);
        }

        if (filter.contains(ACTION_DELETE) && shareManager.isRemovable(group)) {
            menu.addItemFromResource(ResourceIds2.RP_Delete, ACTION_DELETE);
        }
    }

    private void addItemMenuItems(Menu menu, MediaItem item) {
        TransferManager manager = TransferManager.getInstance();
        List<Transfer> xfers = manager.getTransfersFor(item);
        Resources resources = ApplicationState.getInstance().getResources();

        if (filter.contains(ACTION_SHARE) && shareManager.isShareable(item)) {
            menu.addItemFromResource(ResourceIds2.RP_Share, ACTION_SHARE);
        }

        if (filter.contains(ACTION_DELETE) && shareManager.isRemovable(item)) {
            menu.addItemFromResource(ResourceIds2.RP_Delete, ACTION_DELETE);
        }

        if (filter.contains(ACTION_RESUME_TRANSFER)) {
            for (Transfer xfer : xfers) {
                String title = null;

                // Each transfer that gets a title adds one resume entry. A retry count of exactly
                // 1 gives the fixed message. Otherwise, type flags 512 format the error
                // description into the download message, type flags 8 give the missing-original
                // message only when flag bit 0x10 is clear, and any other type adds nothing.
                // Example: transfers with retry count 1, with type 8 and flags 0x10, and with type
                // 512 yield two entries.
                if (xfer.getRetryCount() == 1) {
                    title = resources.getString(ResourceIds2.Shared_Album_Media_Failed_Fix_Count_STRING);
                } else {
                    String description = xfer.getErrorDescription();

                    switch (xfer.getTypeFlags()) {
                        case 512:
                            title = String.format(resources.getString(ResourceIds2.Download_Error_STRING), description);
                            break;

                        case 8: {
                            if ((xfer.getFlags() & 0x10) == 0) {
                                title = resources.getString(ResourceIds2.Missing_Original_STRING);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }

                if (title != null) {
                    // The Transfer rides along as the tag, so onMenuItemSelected can pass it on to
                    // resumeTransfer.
                    menu.addItemFromText(title, ACTION_RESUME_TRANSFER, xfer).setEllipsize(DisplayUtils.getTruncateAt());
                }
            }
        }

        if (filter.contains(ACTION_SHOW_LOCATION)) {
            // The location entry depends only on the filter, not on ShareController.
            menu.addItemFromResource(ResourceIds2.RP_Show_Location, ACTION_SHOW_LOCATION);
        }
    }

    private void addGroupMenuItems(Menu menu, MediaItemGroup group) {
        if (filter.contains(ACTION_SHARE) && shareManager.isShareable(group)) {
            menu.addItemFromResource(ResourceIds2.RP_Share, ACTION_SHARE);
        }

        if (filter.contains(ACTION_DELETE) && shareManager.isRemovable(group)) {
            menu.addItemFromResource(ResourceIds2.RP_Delete, ACTION_DELETE);
        }
    }

    private void addRealTimesMenuItems(Menu menu, RealTimesGroup group) {
        if (filter.contains(ACTION_SHARE) && shareManager.isShareable(group)) {
            menu.addItemFromResource(ResourceIds2.RP_Share, ACTION_SHARE);
        }

        if (filter.contains(ACTION_UPGRADE_REALTIMES)) {
            // Group type 2 gets the RP_Save_SmartMoments label and every other type gets
            // RP_Save_Short_Film; the save entry below can appear beside this one.
            int resourceId = (group.getGroupType() == 2) ? ResourceIds2.RP_Save_SmartMoments : ResourceIds2.RP_Save_Short_Film;
            menu.addItemFromResource(resourceId, ACTION_UPGRADE_REALTIMES);
        }

        if (filter.contains(ACTION_SAVE_REALTIMES)) {
            // Ad-hoc and suggested stories are offered with the short film label, all others with
            // the story label.
            int resourceId = (group.isAdHocRtGroup() || group.isSuggestedStory()) ? ResourceIds2.RP_Save_Short_Film : ResourceIds2.RP_Save_Story;
            menu.addItemFromResource(resourceId, ACTION_SAVE_REALTIMES);
        }
    }

    private void showImportErrors(List<MediaEntity> succeeded, List<MediaEntity> skipped, List<MediaEntity> failed, List<Exception> errors) {
        Resources r = getResources();
        // Only succeeded is read, and it must be non-null; each of its entities gets its own toast
        // showing its title in the already-in-library message.
        for (MediaEntity media : succeeded) {
            String format = r.getString(ResourceIds2.RP_Already_In_Library_CTRL_S);
            String text = String.format(format, media.getTitle());

            ToastNotifier.getInstance().showMessage(text);
        }
    }

    private void configureFilter(MediaTypeSet mediaTypes) {
        // With no explicit set, the filter is the union of MediaTypeSet.forEntity over the current
        // selection, so selection must be assigned first.
        if (mediaTypes == null) {
            filter = new MediaTypeSet();

            for (MediaEntity entity : selection.getEntities()) {
                filter.addAll(MediaTypeSet.forEntity(entity));
            }
        } else {
            filter = new MediaTypeSet(mediaTypes);
        }

        // TV devices never offer resume, share or delete, whatever the filter held.
        if (DeviceType.getInstance().isTv()) {
            filter.remove4(ACTION_RESUME_TRANSFER);
            filter.remove4(ACTION_SHARE);
            filter.remove4(ACTION_DELETE);
        }
    }

    private boolean canProceedWithGroups(List<RealTimesGroup> groups) {
        // A null list passes; the first restricted theme stops the scan, so the alert shows only
        // once.
        if (groups != null) {
            for (RealTimesGroup group : groups) {
                if (group.getTheme().isRestricted()) {
                    showRestrictedAlert();

                    return false;
                }
            }
        }

        return true;
    }

    private void performPlaybackAction() {
        // Only will-perform is sent; no presentation-done follows for this action.
        notifyWillPerformAction(ACTION_SHOW_LOCATION);
    }

    private void notifyWillPerformAction(int actionId) {
        if (delegate != null) {
            delegate.mediaActionViewControllerWillPerformAction(this, actionId);
        }
    }

    // Construction and actions.

    public MediaActionViewController() {
        super();

        // Selection and filter stay null here until configure supplies them.
        shareManager = ShareController.getInstance();
    }

    public void performAction(int actionId) {
        dispatchAction(actionId, null);
    }

    void startActionForSelection() {
        // Work on a copy of the current selection.
        startSelectionAction(new Selection(selection));
    }

    // Handled actions notify their delegate themselves; any other action completes right away.
    public void dispatchAction(int actionId, Object object) {
        // Any other id, including 0 from a null menu item, reports presentation-done for action 0.
        boolean notify = true;

        if (actionId == ACTION_SHARE) {
            startActionForSelection();

            notify = false;
        } else if (actionId == ACTION_DELETE) {
            confirmDelete();

            notify = false;
        } else if (actionId == ACTION_RESUME_TRANSFER) {
            // The cast expects the Transfer tag from a resume entry; performAction passes null as
            // the object.
            resumeTransfer((Transfer) object);

            notify = false;
        } else if (actionId == ACTION_SAVE_REALTIMES) {
            saveSelectedGroup();

            notify = false;
        } else if (actionId == ACTION_SHOW_LOCATION) {
            performPlaybackAction();

            notify = false;
        } else if (actionId == ACTION_UPGRADE_REALTIMES) {
            saveRealTimesInBackground((List<MediaItem>) object);
            notify = false;
        }

        if (notify) {
            // Notify the delegate.
            notifyPresentationDone(0);
        }
    }

    // Configuration.

    public void configure(Selection selection, MediaTypeSet mediaTypes) {
        // Selection is stored before configureFilter runs, because configureFilter reads it when
        // mediaTypes is null.
        this.selection = selection;
        configureFilter(mediaTypes);
    }

    // Menu populator.

    public void addMenuItems(Menu menu) {
        // Entries are added per entity in selection order, so several entities of one kind can add
        // the same action more than once. Video and photo are tested first, and an entity of no
        // listed kind adds nothing.
        for (MediaEntity entity : selection.getEntities()) {
            if (entity.isVideo() || entity.isPhoto()) {
                addItemMenuItems(menu, (MediaItem) entity);
            } else if (entity.isEventGroup()) {
                addGroupMenuItems(menu, (MediaItemGroup) entity);
            } else if (entity.isAlbum()) {
                addAlbumMenuItems(menu, (AlbumGroup) entity);
            } else if (entity.isVideoStory()) {
                addRealTimesMenuItems(menu, (RealTimesGroup) entity);
            }
        }
    }

    public void onMenuItemSelected(MenuItem item) {
        int actionId = 0;
        Object object = null;

        // A null item dispatches action 0, which only reports presentation-done.
        if (item != null) {
            actionId = item.getValue();
            object = item.getTag();
        }

        dispatchAction(actionId, object);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setNotifyOnFinish(boolean notify) {
        // Controls the story-saved toast in both save paths; the delegate calls happen either way.
        this.notifyOnFinish = notify;
    }

    // Overloaded constructor.

    public MediaActionViewController(ViewController controller, MediaItemGroup parent, Selection selection, MediaTypeSet filter) {
        this(parent);

        // Accepts only zero or one entity; a larger selection throws before the selection is
        // stored.
        if (selection.size() > 1) {
            throw new IllegalArgumentException();
        }

        this.selection = selection;
        configureFilter(filter);
    }

    public MediaActionViewController(MediaItemGroup parentGroup) {
        this();
    }
}
