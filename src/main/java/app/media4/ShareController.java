/*
 * Turns a user's selection of media entities into shares, device transfers, removals, group copies
 * and collage edits, and reports each outcome through a SelectionCallback or GroupCopyCallback.
 * Sharing runs processSelection, which keeps only shareable entities and sorts them into ready
 * items, stories that need export and duration-limited entities. It then runs dispatchShare, which
 * does any story or collage exports before handing the items to MediaShareHelper. init sets the
 * static instance and getInstance reads it, so init must run first. The fields savedItem,
 * savedGpid and pendingCopy are shared by sharing, the copy path in ShareTitleRunnable and
 * isSavedGroup, so a finished export can be reused instead of recompiled.
 */
package app.media4;

import android.app.Activity;
import android.os.AsyncTask;

import app.resources.ResourceIds2;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageExportController;
import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.configuration.StandaloneConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.StoryExportController;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareController
{
    /**
     * Set only by init. It is null until init runs and is replaced on each later init call.
     */
    private static ShareController instance;

    /**
     * Held weakly so the controller does not keep the activity alive. Export dialogs are built
     * from whatever activity it still holds when they are created.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Finishes a group copy off the UI thread. It swaps virtual items for real ones and reconciles
     * the copy into the media library. It returns any exception instead of throwing, so
     * onPostExecute can pass the exception to the callback.
     */
    private static class CopyGroupTask extends AsyncTask<Void,Void,Exception>
    {
        private RealTimesGroup source;
        private RealTimesGroup copy;
        /**
         * Held weakly, so if the callback is garbage collected before the task ends, no result is
         * delivered.
         */
        private WeakReference<GroupCopyCallback> listener;

        CopyGroupTask(RealTimesGroup _source,RealTimesGroup _copy,GroupCopyCallback _listener)
        {
            source=_source;
            copy=_copy;
            listener=new WeakReference<>(_listener);
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            try
            {
                // replace virtual items with their backing items, keeping the order
                List<MediaItem> items=copy.getItems();

                // A snapshot, so the list from getItems can be cleared and refilled in the same
                // order while this copy is iterated.
                List<MediaItem> itemsCopy=new ArrayList<>(items);

                items.clear();

                for(MediaItem mi:itemsCopy)
                {
                    if(mi.isVirtual())
                    {
                        VirtualMediaItem vmi=(VirtualMediaItem)mi;

                        // Prefers the item matched on this device and falls back to the secondary
                        // item. Each virtual item therefore yields exactly one entry, and the list
                        // keeps its length and order.
                        MediaItem mediaItemMatch = vmi.withDeviceMatch();

                        if(mediaItemMatch!=null)
                            items.add(mediaItemMatch);
                        else
                            items.add(vmi.getSecondaryItem());
                    }
                    else
                        items.add(mi);
                }

                List<MediaItemGroup> groups=new ArrayList<>();
                groups.add(copy);

                // reconcileStories takes a list, so the single copy is wrapped in a one-element
                // list; returning null below signals success.
                MediaLibrary.getInstance().reconcileStories(groups,null,8,64,4,null);
                return null;
            }
            catch(Exception e) { e.printStackTrace(); return e; }
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            // Runs on the UI thread after doInBackground. e is null on success.
            GroupCopyCallback l=listener.get();

            if(l!=null)
                l.onCopied(source,copy,e);
        }
    };

    /**
     * The last story video exported for sharing, and the saved-video id of its group.
     * processSelection reuses savedItem when a group with a matching id finds no saved export of
     * its own.
     */
    MediaItem savedItem;
    String savedGpid;
    /**
     * Set true when dispatchShare exports a story for sharing, and set false by ShareTitleRunnable
     * when a copy finishes. While it is true, isSavedGroup reports false.
     */
    boolean pendingCopy;
    private ShareController(final Activity activity)
    {
        activityRef=new WeakReference<>(activity);
    }

    public static synchronized ShareController getInstance()
    {
        return instance;
    }

    public static synchronized void init(Activity activity)
    {
        instance=new ShareController(activity);
    }

    /**
     * Export path of copyGroupWithTitle. It exports the copy through a StoryExportController, and
     * ShareTitleListener then records the saved video and calls the callback. The player session
     * wraps the callback when exports are saved to video.
     */
    private void copyWithExport(final RealTimesGroup original,final RealTimesGroup copy,final GroupCopyCallback callback)
    {
        final StoryPlayerSession playerSession=StoryPlayerSession.getInstance();

        GroupCopyCallback wrappedCallback=callback;


        if(AppConfigHolder.getAppConfig().isSaveExportsToVideoEnabled())
        {
            wrappedCallback = playerSession.wrapCallback(callback);
        }
        final StoryExportController dialog=new StoryExportController(activityRef.get());

        dialog.setProgressTitle(ResourceIds2.resourceUpperR3);

        dialog.exportGroup(copy, true, new ShareTitleListener(ShareController.this,dialog,copy,playerSession,wrappedCallback,original));
    }

    /**
     * Hands the entity to the device found by findDeviceByFlags(8). The result comes back through
     * callback.onError, where unshare reads a null error as success.
     */
    private void removeEntityFromDevice(MediaEntity entity,Device.ErrorCallback callback)
    {
        DeviceManager.getInstance().findDeviceByFlags(8).notifyUnsupported(entity,callback);
    }

    /**
     * Both share helpers report at once with action 0 and empty lists after calling
     * MediaShareHelper. The callback does not carry what MediaShareHelper did.
     */
    private void shareSingle(MediaEntity item,RealTimesGroup group,SelectionCallback callback)
    {
        doShareSingle(item,group,callback);
    }

    private void shareSetItems(final Set<MediaEntity> items,final SelectionCallback callback)
    {
        // Copies the set so that entities the export handlers add later to the caller's set do not
        // reach this share.
        doShareItems(new HashSet<>(items), callback);
    }

    private void doShareSingle(MediaEntity item,RealTimesGroup group,SelectionCallback callback)
    {
        // Takes the activity from ApplicationState rather than from activityRef.
        Activity activity= ApplicationState.getInstance().getActivity();

        MediaShareHelper.shareSingleItem(item,group, StoryPlayerSession.getInstance().getStoryId(),activity);

        if(callback!=null)
            callback.onFinished(this,0,null,new ArrayList<MediaEntity>(),new ArrayList<MediaEntity>(),new ArrayList<MediaEntity>(),new ArrayList<Exception>());
    }

    private void doShareItems(final Set<MediaEntity> items,final SelectionCallback callback)
    {
        Activity activity= ApplicationState.getInstance().getActivity();

        MediaShareHelper.shareItems(items, activity);

        if(callback!=null)
            callback.onFinished(this,0,null,new ArrayList<MediaEntity>(),new ArrayList<MediaEntity>(),new ArrayList<MediaEntity>(),new ArrayList<Exception>());
    }

    /**
     * Sorts the visible entities into four groups. Any entity with a non-zero share duration limit
     * goes to sharedDurationLimited. A video story reuses its saved export if one is found;
     * otherwise it needs recompiling. A collage always needs recompiling. Any other entity is
     * shared as it is. storiesForExport holds every story and collage, whether or not it needs
     * export.
     */
    private void processSelection(Selection selection,SelectionCallback callback)
    {
        final Set<MediaEntity> items=new HashSet<>();

        final List<MediaEntity> sharedDurationLimited=new ArrayList<>();
        final List<Story> recompile=new ArrayList<>();
        final List<Story> premiumStories=new ArrayList<>();
        final List<Story> storiesForExport=new ArrayList<>();

        selection=filterVisible(selection);

        for(MediaEntity entity:selection.getEntities())
        {
            if (entity.getShareDurationLimit()!=0)
            {
                sharedDurationLimited.add(entity);
            }
            else if(entity.isVideoStory())
            {
                RealTimesGroup group=(RealTimesGroup)entity;
                storiesForExport.add(group);

                if(group.getPremiumFlag())
                    premiumStories.add(group);

                // Looks for an existing saved video of the story. If none is found, the cached
                // savedItem stands in when its id matches this group, for example a story that
                // dispatchShare just exported and that is now shared again.
                MediaItem saved=group.getMostRecentlySavedRealTimesVideo(33803);

                if(saved==null)
                {
                    if(this.savedGpid!=null&&this.savedGpid.equals(group.getGPIDForSavedRealTimes()))
                        saved=this.savedItem;
                }

                if(saved!=null)
                    items.add(saved);
                else
                    recompile.add(group);  //didn't find the export of this group
            }
            else if(entity.isPhotoCollage())
            {
                PhotoCollage collage=(PhotoCollage) entity;

                storiesForExport.add(collage);
                recompile.add(collage);
            }
            else
                items.add(entity);
        }

        // Nothing is left to share or export, for example when the selection holds only
        // duration-limited or unshareable entities. The callback fires at once and lists the
        // duration-limited entities as unshared.
        if(premiumStories.isEmpty()&&recompile.isEmpty()&&items.isEmpty())
        {
            if(callback!=null)
                callback.onFinished(this,0,null,new ArrayList<MediaEntity>(),new ArrayList<>(),sharedDurationLimited,new ArrayList<Exception>());

            return;
        }

        // recompile is passed as toExport, the list of stories that still need exporting.
        dispatchShare(selection, recompile, storiesForExport, items, sharedDurationLimited, callback);
    }

    /**
     * Picks a path by the size of the filtered selection. A single entity may need one export.
     * Several entities may need a batch of group exports followed by collage exports. Everything
     * else is shared directly. A cancelled or failed export ends without a callback, except for
     * the single video story path.
     */
    private void dispatchShare(Selection selection,List<Story> toExport,List<Story> storiesForExport,Set<MediaEntity> items,List<MediaEntity> sharedDurationLimited,SelectionCallback callback)
    {
        // Any duration-limited entity blocks the whole share. All of them are reported as unshared
        // and nothing else is shared.
        if(sharedDurationLimited.size()>0)
        {
            if(callback!=null)
                callback.onFinished(this,0,null,new ArrayList<MediaEntity>(),new ArrayList<MediaEntity>(),sharedDurationLimited,new ArrayList<Exception>());

            return;
        }

        if(selection.size()==1)
        {
            // The one selected entity needs export, so items receives the exported result here.
            if(toExport.size()==1)
            {
                MediaEntity entity=toExport.get(0);

                if(entity.isVideoStory())
                {
                    final RealTimesGroup group = (RealTimesGroup) toExport.get(0);
                    final StoryExportController dialog = new StoryExportController(activityRef.get());
                    dialog.exportGroup(group, true, new StoryExportController.ExportCompletionHandler()
                    {
                        @Override
                        public void onExportFinished(StoryExportController exportDialog, List<MediaItem> exportedItems, List<RealTimesGroup> groups, Throwable error, boolean isCanceled)
                        {
                            if (!isCanceled && error == null)
                            {
                                // Only the first exported item is shared. It is cached with the
                                // group's saved-video id, so a later share of the same group can
                                // skip the export.
                                final MediaItem item = exportedItems.get(0);

                                items.add(item);

                                savedItem = item;
                                savedGpid = group.getGPIDForSavedRealTimes();
                                // Marks the cached export as not coming from a finished copy, so
                                // isSavedGroup stays false until ShareTitleRunnable runs.
                                pendingCopy = true;

                                shareSingle(savedItem, group, new SelectionCallback()
                                {
                                    @Override
                                    public void onFinished(ShareController controller, int requestedAction, String targetDeviceId, List<MediaEntity> shared, List<MediaEntity> skipped, List<MediaEntity> unshared, List<Exception> errors)
                                    {
                                        // The premium flag is cleared only after a successful
                                        // export and share call.
                                        if (group.getPremiumFlag()) {
                                            group.setAndSavePremiumFlag(false);
                                        }

                                        if (callback != null)
                                            callback.onFinished(controller, requestedAction, targetDeviceId, shared, skipped, unshared, errors);
                                    }
                                });
                            }
                            else
                            {
                                // Cancel or error reports null shared and skipped lists, where the
                                // other paths pass empty lists.
                                if (callback != null)
                                    callback.onFinished(ShareController.this, 0, null, null, null, sharedDurationLimited, new ArrayList<Exception>());
                            }
                        }
                    });
                }
                else if(entity.isPhotoCollage())
                {
                    final PhotoCollageExportController exporter=new PhotoCollageExportController();
                    exporter.setCollage((PhotoCollage) entity);
                    exporter.setAllowOverwrite(false);
                    exporter.setIncludeDate(true);
                    exporter.showModal(new ViewController.PresentationCompletionHandler()
                    {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result)
                        {
                            // Result 1 with no exporter error is the success case here and in
                            // exportCollages. Any other outcome ends without calling the callback.
                            if (result==1&&exporter.getError()==null)
                            {
                                items.add(exporter.getFirstExportedItem());

                                shareSetItems(items,new SelectionCallback()
                                {
                                    @Override
                                    public void onFinished(ShareController controller, int requestedAction, String targetDeviceId, List<MediaEntity> shared, List<MediaEntity> skipped, List<MediaEntity> unshared, List<Exception> errors)
                                    {
                                        if(callback!=null)
                                        {
                                            callback.onFinished(controller,requestedAction,targetDeviceId,shared,skipped,unshared,errors);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            else
            {
                // No export is needed here. A lone story at this point must be a video story whose
                // saved export is in items, because collages always need export. Sharing it
                // through shareSingle keeps the group with the item.
                if(storiesForExport!=null&&storiesForExport.size()==1&&items.size()==1)
                {
                    RealTimesGroup group=(RealTimesGroup)storiesForExport.get(0);
                    if(group.isVideoStory())
                        shareSingle(items.iterator().next(),group,callback);
                    else
                        shareSetItems(items,callback);
                }
                else
                    shareSetItems(items,callback);

            }
        }
        else if(selection.size()>0)
        {
            // Groups are exported first and collages second, so items holds every exported file
            // before the one final shareSetItems call.
            if(toExport.size()>0)
            {
                ArrayList<RealTimesGroup> groups=new ArrayList<>();
                final ArrayList<PhotoCollage> collages=new ArrayList<>();

                // Anything that is not a RealTimesGroup is cast to PhotoCollage, since
                // processSelection puts only those two kinds into recompile.
                for(Story _group:toExport)
                {
                    if(_group instanceof RealTimesGroup)
                        groups.add((RealTimesGroup)_group);
                    else
                        collages.add((PhotoCollage)_group);
                }

                if(!groups.isEmpty())
                {
                    StoryExportController dialog=new StoryExportController(activityRef.get());

                    dialog.exportGroups(groups,true,new StoryExportController.ExportCompletionHandler()
                    {
                        @Override
                        public void onExportFinished(StoryExportController exportDialog, List<MediaItem> items2, List<RealTimesGroup> groups, Throwable error, boolean isCanceled)
                        {
                            // On cancel or error the share stops here, pending collages included,
                            // and the callback is not called.
                            if(!isCanceled&&error==null)
                            {
                                items.addAll(items2);

                                if(collages.isEmpty())
                                    shareSetItems(items,callback);
                                else
                                    exportCollages(collages,items, callback);
                            }
                        }
                    });
                }
                else if(!collages.isEmpty())
                    exportCollages(collages,items, callback);

            }
            else
            {
                // Nothing needs export, so only ready items are shared, such as photos or stories
                // with a saved export.
                shareSetItems(items,callback);
            }
        }
    }

    /**
     * Exports all the collages in one modal, then shares whatever items holds. If the collage
     * export fails or is cancelled, items gathered earlier are still shared. If items ends up
     * empty, nothing is shared and the callback is not called.
     */
    private void exportCollages(final ArrayList<PhotoCollage> collages, final Set<MediaEntity> items, final SelectionCallback callback)
    {
        final PhotoCollageExportController exporter=new PhotoCollageExportController();
        exporter.setCollages(collages);
        exporter.setAllowOverwrite(false);
        exporter.setIncludeDate(true);
        exporter.showModal(new ViewController.PresentationCompletionHandler()
        {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result)
            {
                if(result==1&&exporter.getError()==null)
                {
                    items.addAll(exporter.getExportedItems());
                }

                if(!items.isEmpty())
                {
                    shareSetItems(items,new SelectionCallback()
                    {
                        @Override
                        public void onFinished(ShareController controller, int requestedAction,
                                               String targetDeviceId, List<MediaEntity> shared, List<MediaEntity> skipped, List<MediaEntity> unshared, List<Exception> errors)
                        {
                            if(callback!=null)
                            {
                                callback.onFinished(controller,requestedAction,targetDeviceId,shared,skipped,unshared,errors);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Shares a single entity
     *
     * @param entity     an entity
     * @param callback   callback
     */
    public void shareEntity(final MediaEntity entity,final SelectionCallback callback)
    {
        Selection selection=new Selection(entity);

        shareSelection(selection, callback);
    }

    /**
     * Copies a group with a specified title
     *
     * @param group      a group to copy
     * @param title      a title for the copy
     * @param callback   callback
     */
    public void copyGroupWithTitle(RealTimesGroup group,String title,final GroupCopyCallback callback)
    {
        // With the standalone config, the group itself is changed in place, so the callback gets
        // the same object as both source and copy.
        final RealTimesGroup copy;

        if(AppConfigHolder.getAppConfig() instanceof StandaloneConfig)
        {
            copy = group;
        }
        else
        {
            copy = new RealTimesGroup(group);
        }

        // Read before the copy is changed. With the standalone config the copy is the group
        // itself, so a read after the setters below would see the changed object.
        final String originalGPID=group.getOriginalGroupTypeName();

        // Every copy gets these fixed type and subtype values, the same 8 and 64 that
        // CopyGroupTask passes to reconcileStories.
        copy.setGroupType(8);
        copy.setGroupSubtype(64);
        copy.setObjectID(0);

        // A null or empty title keeps the title copied from the group.
        if(title!=null&&!title.isEmpty())
        {
            copy.setTitle(title);
            copy.getTheme().setPresentationTitle(title);
        }

        // Assigns the copy to the first device returned by getDevicesMatching(1), cast to
        // LocalDevice. If the result is empty, get(0) throws.
        copy.setDeviceID(((LocalDevice) DeviceManager.getInstance().getDevicesMatching(1).get(0)).getDeviceId());
        copy.setReleaseDate(group.getReleaseDate());

        // The copy is dated as newly added, and its modification and last-played dates are
        // cleared. The release date is kept from the source.
        copy.setLibraryInsertionDate(new Date());
        copy.setLastModificationDate(null);
        copy.setLastPlayedDate(null);

        // The copy's theme already holds the source's settings: the group copy copied its theme.
        copy.setSceneCount(copy.getTheme().getSceneCount());

        // The export path finishes later through ShareTitleListener. The other path generates a
        // saved id from the original type name and lets CopyGroupTask finish the copy in the
        // background.
        if(AppConfigHolder.getAppConfig().isSaveExportsToVideoEnabled())
        {
            copyWithExport(group, copy, callback);
        }
        else
        {
            copy.autoGeneratePidForSaved(originalGPID);

            copy.prepareForSave();

            CopyGroupTask task=new CopyGroupTask(group,copy,callback);
            task.execute();
        }
    }

    /**
     * Transfers a collection of entities to supplied device
     *
     * @param selection  a selection to transfer
     * @param device     a transfer destination
     * @param callback   a callback
     */
    public void transferSelection(Selection selection, final Device device,SelectionCallback callback)
    {
        // Holds only MediaItems that either lack a transfer to this device and are supported by
        // it, or would gain quality, so the cast to MediaItem below holds.
        Set<MediaEntity> itemsToTransfer=filterTransferable(selection,device);

        new ArrayList<MediaEntity>().addAll(itemsToTransfer);

        ArrayList<MediaEntity> skipped=new ArrayList<>();

        ArrayList<MediaEntity> shared=new ArrayList<>();
        ArrayList<MediaEntity> unshared=new ArrayList<>();

        List<Exception> errors=new ArrayList<>();

        TransferNotifier.getInstance().register(itemsToTransfer, device.getDeviceId());
        // Every createTransfer call runs between beginDeferral and endDeferral. Failures are
        // caught per item, so the loop always reaches endDeferral.
        TransferManager.getInstance().beginDeferral();

        for(MediaEntity entity:itemsToTransfer)
        {
            try
            {
                device.createTransfer((MediaItem)entity);
                shared.add(entity);
            }
            catch (Exception e)
            {
                // A failed item goes into neither shared nor unshared; only its exception is kept.
                // The size of shared plus the size of errors therefore equals the number of items.
                errors.add(e);
            }
        }

        TransferManager.getInstance().endDeferral();

        // Reports at once with action 4 and the device id. skipped and unshared are always empty
        // here.
        if(callback!=null)
            callback.onFinished(this,4,device.getDeviceId(), shared, skipped, unshared,errors);
    }

    /**
     * Shares a collection of entities
     *
     * @param selection  a selection to share
     * @param callback  a result callback
     */
    public void shareSelection(Selection selection, final SelectionCallback callback)
    {
        processSelection(selection, callback);
    }

    /**
     * Determines if provided entity is shareable (visible)
     *
     * @param entity      an entity
     */
    public boolean isShareable(MediaEntity entity)
    {
        Device device=entity.getDevice();

        // An external entity on a device of type 8 is shareable before any of the checks below are
        // applied.
        if(device!=null&& entity.getDevice().getType()==8&&entity.isExternal())
        {
            return true;
        }

        // The device type mask must share at least one bit with 0x840b. For example, a mask of 0
        // fails this check.
        if((entity.getDeviceTypeMask()&0x840b)==0)
            return false;

        // A video story that is a preview is never shareable.
        if(entity.isVideoStory()&&entity.isPreview())
            return false;

        return true;
    }

    /**
     * Returns a new Selection of the shareable entities and leaves the input unchanged.
     */
    public Selection filterVisible(final Selection selection)
    {
        Selection filteredSelection=new Selection();

        for(MediaEntity entity:selection.getEntities())
        {
            if(isShareable(entity))
                filteredSelection.add(entity);
        }

        return filteredSelection;
    }

    public Set<MediaEntity> filterRemovable(final Selection selection)
    {
        Set<MediaEntity> filteredSelection=new HashSet<>();

        for(MediaEntity entity:selection.getEntities())
        {
            if(isRemovable(entity))
                filteredSelection.add(entity);
        }

        return filteredSelection;
    }

    public Set<MediaEntity> filterTransferable(final Selection selection,final Device device)
    {
        Set<MediaEntity> transferable=new HashSet<>();

        for(MediaEntity entity:selection.getEntities())
        {
            if(!(entity instanceof MediaItem))
                continue;

            MediaItem item=(MediaItem)entity;
            MediaItem mi=item.withDeviceMatch();
            boolean upgradeOnTransfer=false;

            // Only an item with a device match can qualify for an upgrade. The match's quality is
            // passed on as the source quality.
            if(mi!=null)
            {
                VideoQuality sourceQuality=VideoQuality.fromMediaItem(mi);

                upgradeOnTransfer=needsQualityUpgrade(entity,sourceQuality);
            }

            if(needsTransferTo(item,device)||upgradeOnTransfer) // condition to allow transfer for items with Match
                transferable.add(entity);
        }

        return transferable;
    }

    /**
     * True only for a VirtualMediaItem that has both a device match and a secondary item, when the
     * lower of sourceQuality and the match's quality is known and ranks above the secondary item's
     * quality. compareTo on a Java enum follows declaration order, so "above" means declared later
     * in VideoQuality.
     */
    public boolean needsQualityUpgrade(MediaEntity entity,VideoQuality sourceQuality)
    {
        if(!(entity instanceof MediaItem))
            return false;

        MediaItem targetItem=(MediaItem)entity;

        if(!(targetItem instanceof VirtualMediaItem))
            return false;

        VirtualMediaItem item=(VirtualMediaItem)targetItem;

        if(item.withDeviceMatch()==null||item.getSecondaryItem()==null)
            return false;

        VideoQuality qualityOnTransfer=VideoQuality.chooseLowerQuality(sourceQuality, VideoQuality.fromMediaItem(item.withDeviceMatch()));

        if(qualityOnTransfer==VideoQuality.UNKNOWN)
            return false;

        return qualityOnTransfer.compareTo(VideoQuality.fromMediaItem(item.getSecondaryItem()))>0;
    }

    public boolean isRemovable(MediaEntity entity)
    {
        Device entityOwnerDevice=entity.getDevice();

        // An entity without an owner device is never removable.
        return entityOwnerDevice!=null&&entityOwnerDevice.supportsEntityType(entity);
    }

    /**
     * Entities that are not removable go straight to skipped. Each removable one is removed and
     * reports back through onError. The callback fires once, with action 1, when the last pending
     * entity reports. If nothing is removable, it never fires.
     */
    public void unshare(Selection selection,SelectionCallback callback)
    {
        final Set<MediaEntity> entities=filterRemovable(selection);

        final List<MediaEntity> remaining=new ArrayList<>();

        remaining.addAll(entities);

        final List<MediaEntity> shared=new ArrayList<>();
        final List<MediaEntity> skipped=new ArrayList<>();
        final List<MediaEntity> unshared=new ArrayList<>();

        final List<Exception> errors=new ArrayList<>();

        for(MediaEntity entity:selection.getEntities())
        {
            if(!entities.contains(entity))
                skipped.add(entity);
            else
            {
                final MediaEntity targetEntity=entity;

                final List<MediaEntity> pendingEntities=remaining;

                EventTracker.getInstance().createEvent(entity.getGlobalPersistentID()+"Unshare");

                removeEntityFromDevice(entity,new Device.ErrorCallback()
                {
                    @Override
                    public void onError(Device device, Exception error)
                    {
                        // Each report removes its entity from the pending list, which is what
                        // detects the last report. For example, with three removable entities the
                        // callback runs on the third report.
                        pendingEntities.remove(targetEntity);

                        int resultCode;

                        // A non-null error counts the entity as unshared with result code 6. A
                        // null error counts it as shared with result code 4.
                        if(error!=null)
                        {
                            unshared.add(targetEntity);

                            errors.add(error);

                            resultCode=6;
                        }
                        else
                        {
                            shared.add(targetEntity);

                            resultCode=4;
                        }

                        // Passes the static instance, not this. The callback runs before
                        // trackUnshare records the last entity.
                        if(callback!=null&&pendingEntities.size()==0)
                            callback.onFinished(instance,1,null,shared,skipped,unshared,errors);

                        EventTracker.getInstance().trackUnshare(targetEntity, resultCode);
                    }
                });
            }
        }
    }

    public boolean needsTransferTo(MediaEntity entity,Device device)
    {
        // Only a MediaItem with no transfer to this device, and one the device supports, needs a
        // transfer.
        if(entity instanceof MediaItem)
            return !hasTransferForDevice(entity, device)&&device.supportsEntity((MediaItem) entity);

        return false;
    }

    public boolean hasTransferForDevice(MediaEntity entity,Device device)
    {
        if(entity instanceof MediaItem)
        {
            // A linear scan of the item's transfers. Any transfer whose target id equals this
            // device's id counts, whatever its state.
            List<Transfer> transfers=TransferManager.getInstance().getTransfersFor((MediaItem)entity);

            String deviceId=device.getDeviceId();

            for(Transfer transfer:transfers)
            {
                if(transfer.getTargetDeviceId().equals(deviceId))
                    return true;
            }
        }

        return false;
    }

    public CollageEditorController createCollageEditor(Selection selection,ViewController.PresentationCompletionHandler presentationCompletionHandler)
    {
        // Gathers photos in selection order, including photos nested in any selected group. A
        // photo that is both selected and inside a selected group is added twice. The editor is
        // shown modally and returned.
        ArrayList<MediaItem> items=new ArrayList<>(selection.size());

        for(MediaEntity item:selection.getEntities())
        {
            if(item.isPhoto())
                items.add((MediaItem)item);
            else if(item instanceof MediaItemGroup)
            {
                List<MediaItem> nested=((MediaItemGroup) item).getNestedItemsForRealTimes();

                for(MediaItem mi:nested)
                    if(mi.isPhoto())
                        items.add(mi);
            }
        }

        CollageEditorController editor=new CollageEditorController();

        editor.setCollage(new PhotoCollage(items));

        editor.showModal(presentationCompletionHandler);

        return editor;
    }

    public boolean isSavedGroup(final RealTimesGroup group)
    {
        // True only when no share export is pending a copy and the cached id matches the group's
        // saved-video id.
        return (group!=null&&!pendingCopy&&savedGpid!=null&&savedGpid.equals(group.getGPIDForSavedRealTimes()));
    }

    public interface GroupCopyCallback
    {
        void onCopied(RealTimesGroup source, RealTimesGroup finalGroup, Exception error);
    }

    public interface SelectionCallback
    {
        /**
         * requestedAction is 0 for shares, 4 for transfers and 1 for unshare. Some share paths
         * pass null instead of empty lists.
         */
        void onFinished(ShareController controller, int requestedAction, String targetDeviceId, List<MediaEntity> shared, List<MediaEntity> skipped, List<MediaEntity> unshared, List<Exception> errors);
    }
}
