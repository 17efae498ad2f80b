/*
 * Builds one or more media library property queries from a descriptor, runs them one after another
 * asynchronously, and merges their results into one entity list for a listener. execute() collects
 * eligible device IDs and picks stages from the descriptor's mode bits: share events, groups,
 * media items and stories. It then hands the queue to startQueries, which snapshots the descriptor
 * and runs the head. Each onQueryComplete call files results into pendingShareEvents or
 * pendingEntities and launches the next query; when none remain it merges share info, flattens,
 * filters, sorts and sections the list. All run state is guarded by synchronizing on the queries
 * list, and listener callbacks go through the handler, so setListener must precede execute for
 * anything to be reported.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.media4.MediaDatabaseSchema;
import app.media4.DeviceManager;
import app.media4.MediaEntityComparator;
import app.media4.MediaPropertyPredicate;
import app.media4.MediaQueryCallback;
import app.media4.RtLog2;
import app.media4.SortDescriptor;
import app.media4.SortOption;
import app.media4.TransferManager;

/**
 * Serves as its own library callback: runQueryAsync is given this object, so onQueryComplete
 * receives the completion of every query it starts. Run state is held in single fields, so one
 * instance drives one query chain at a time.
 */
public class MediaContentQuery implements MediaQueryCallback<MediaObject> {

    /**
     * Stored only for callers through isAnimated; the query logic never reads it.
     */
    private boolean animated;
    /**
     * When non-null, execute skips the library entirely and reports this list as the result.
     */
    private List<MediaEntity> presetEntities;
    /**
     * Caller-supplied settings; must be set before execute, which dereferences it without a check.
     */
    private MediaContentQueryDescriptor queryDescriptor;
    /**
     * Mode-adjusted copy made at the start of execute; every query builder reads from it rather
     * than from queryDescriptor.
     */
    private MediaContentQueryDescriptor activeDescriptor;
    private TableView.ScrollPosition scrollPosition;

    /**
     * Batch of the query currently in flight; non-null only between executeQuery and the matching
     * completion or cancel, which is how cancel knows there is something to abort.
     */
    private MediaLibrary.NotificationBatch pendingLibraryQuery;

    /**
     * Entities gathered across the non-share queries of one run; replaced by startQueries and set
     * to null when the run ends.
     */
    private List<MediaEntity> pendingEntities;
    /**
     * Share events from the share query; read both to restrict later queries and to annotate the
     * final list.
     */
    private List<ShareEvent> pendingShareEvents;

    /**
     * In-memory ordering applied after all stages finish; set only when execute decided the
     * library's own ordering cannot be used.
     */
    private Comparator<MediaEntity> sortComparator;

    /**
     * Set by cancel and consumed by the next completion, which then reports an AbortedException.
     */
    private boolean aborted;

    private MediaContentQueryListener listener;

    /**
     * Queue of queries still to run, with the current one at index 0; it is also the lock object
     * for all run state.
     */
    private List<MediaPropertyQuery> queries;

    /**
     * Target for posting listener notifications; it is null whenever listener is null, so every
     * post is guarded by a listener check.
     */
    private Handler handler;

    /**
     * Copy taken in startQueries so completion handling uses the settings the run began with, even
     * if a later execute replaces activeDescriptor.
     */
    private MediaContentQueryDescriptor runningDescriptor;

    public MediaContentQuery() {
        this(null);
    }

    public MediaContentQuery(List<MediaEntity> presetEntities) {
        this.presetEntities = presetEntities;
        this.queries = new ArrayList<MediaPropertyQuery>();
    }

    /**
     * Exceptions thrown by the listener are caught and printed so they do not escape on the
     * handler's thread.
     */
    private void notifyQueryWillBegin() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.mediaContentQueryWillBegin(MediaContentQuery.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public MediaContentQueryDescriptor getQueryDescriptor() {
        return this.queryDescriptor;
    }

    public TableView.ScrollPosition getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Builds the share-event query; a null sort option leaves both sort levels null so only the
     * default descending share-date order applies.
     */
    private MediaPropertyQuery buildShareQuery(SortOption sortOption) {
        SortDescriptor sortDescriptor1 = sortOption != null ? sortOption.createItemSortOrder() : null;
        SortDescriptor sortDescriptor2 = sortOption != null ? sortOption.createSortOrder() : null;

        // Share mode 2 selects query type 5 and any other non-zero mode selects type 4;
        // onQueryComplete recognises exactly these two types as share-event results.
        boolean cardView = (activeDescriptor.getShareMode() == 2);

        int connectedGroup = cardView ? 5 : 4;

        MediaPropertyQuery query = new MediaPropertyQuery(connectedGroup);
        query.setLimit(4, 0);
        query.setLimit(5, 0);
        query.setLimit(7, 0);
        query.setLimit(6, 0);

        query.setLimit(9, Integer.MAX_VALUE);
        query.setSortOrder(sortDescriptor1, 0);
        query.setSortOrder(sortDescriptor2, 1);

        SortDescriptor sort = new SortDescriptor(ShareEvent.PROPERTY_SHARE_DATE, false);
        query.setDefaultSortOrder(sort);

        query.setExpandGroups(false);

        // Every descriptor predicate is attached to the same connected group as the query type.
        for (MediaPropertyPredicate pred : activeDescriptor.getPredicates()) {
            query.addPredicate(pred, connectedGroup);
        }

        return query;
    }

    // Insert social info into a list of media entities.
    private List<MediaEntity> transformSocialInfo(List<MediaEntity> mediaItems, List<ShareEvent> events) {
        // One entry per accepted event, so an entity can appear several times; the PID sets record
        // which entities have already been emitted as their original object.
        List<MediaEntity> results = new ArrayList<MediaEntity>(mediaItems.size());

        Set<Long> sharedItemPIDs = new HashSet<Long>();
        Set<Long> sharedGroupPIDs = new HashSet<Long>();

        // Virtual items are keyed by their secondary item's ID, so an event naming that secondary
        // item resolves to the virtual wrapper; a virtual item with no secondary item is not
        // indexed and can never match.
        Map<Long, MediaEntity> mediaItemLookup = new HashMap<Long, MediaEntity>();
        Map<Long, MediaEntity> groupLookup = new HashMap<Long, MediaEntity>();

        for (MediaEntity entity : mediaItems) {
            if (entity instanceof VirtualMediaItem) {
                MediaObject secondaryItem = ((VirtualMediaItem)entity).getSecondaryItem();
                if (null != secondaryItem) {
                    mediaItemLookup.put(secondaryItem.getObjectID(), entity);
                }
            }
            else if (entity instanceof MediaItem) {
                mediaItemLookup.put(entity.getObjectID(), entity);
            }
            else if (entity instanceof MediaItemGroup) {
                groupLookup.put(entity.getObjectID(), entity);
            }
        }

        for (ShareEvent event : events) {
            // An event is kept only if some participant has a share ID type other than 2 and
            // status bit 2 set; an event with no participants is skipped.
            boolean haveValidParticipant = false;
            for (ShareParticipant participant : event.getParticipants()) {
                boolean isPhoneOrEmail = participant.getShareIdType() != 2;
                boolean isOwn = (participant.getStatus() & 2) != 0;

                if (isPhoneOrEmail && isOwn) {
                    haveValidParticipant = true;
                    break;
                }
            }

            if (!haveValidParticipant) {
                continue;
            }

            boolean sharedFromMe = event.isShareOwned();
            boolean isItem = true;
            MediaEntity shareCandidate = null;

            // Type 1 resolves against the item map and type 2 against the group map, both keyed by
            // getEntityCount(); any other type leaves the candidate null and the event is dropped.
            int eventType = event.getEventType();
            switch (eventType) {
                case 1:
                    shareCandidate = mediaItemLookup.get(event.getEntityCount());
                    break;

                case 2:
                    isItem = false;
                    shareCandidate = groupLookup.get(event.getEntityCount());
                    break;

                default:
                    break;
            }

            // Events whose entity is not among this run's results are dropped.
            if (null != shareCandidate) {
                // Make sure we're not sharing something from another user which wasn't ever shared back to the user
                if (sharedFromMe && ((shareCandidate.getShareState() & 8)) == 0) {
                    continue;
                }

                // The first time an ID is seen, the original entity object itself is annotated;
                // later events for the same ID take the else branch.
                Long shareCandidatePID = shareCandidate.getObjectID();
                if (isItem ? !sharedItemPIDs.contains(shareCandidatePID) : !sharedGroupPIDs.contains(shareCandidatePID)) {
                    if (isItem) {
                        sharedItemPIDs.add(shareCandidatePID);
                    } else {
                        sharedGroupPIDs.add(shareCandidatePID);
                    }
                } else {
                    // already listed once: merge with the previous entry or list a copy
                    if (!sharedFromMe && !results.isEmpty()) {
                        // Only the most recently emitted entry is checked. For an event not owned
                        // by the user, if that entry is the same entity and both share notes are
                        // non-null and equal, the participants are appended to its conversation
                        // event and no row is added. For example, two consecutive received shares
                        // of item 42 with note "hi" collapse into one row.
                        MediaEntity prevEntity = results.get(results.size() - 1);
                        if (prevEntity != null && prevEntity.getObjectID() == shareCandidatePID.longValue()) {
                            String prevNote = prevEntity.getConversationEvent().getShareNote();
                            String currNote = event.getShareNote();
                            if (prevNote != null && currNote != null && prevNote.equals(currNote)) {
                                prevEntity.getConversationEvent().getParticipants().addAll(event.getParticipants());
                                continue;
                            }
                        }
                    }

                    // Otherwise a new object of the same group class is built from the candidate's
                    // values, so this event's participants and conversation event land on a
                    // separate row instead of overwriting the earlier one. An unrecognised group
                    // kind is logged and keeps the original object.
                    if (shareCandidate instanceof MediaItemGroup) {
                        if (shareCandidate.isAlbum()) {
                            shareCandidate = new AlbumGroup(shareCandidate.getValues(), false);
                        } else if (shareCandidate.isVideoStory()) {
                            shareCandidate = new RealTimesGroup(shareCandidate.getValues(), false);
                        } else if (shareCandidate.isPhotoCollage()) {
                            shareCandidate = new PhotoCollage(shareCandidate.getValues(), false);
                        } else if (shareCandidate.isStickeredPhoto()) {
                            shareCandidate = new StickeredPhoto(shareCandidate.getValues(), false);
                        } else if (shareCandidate.isEventGroup()) {
                            shareCandidate = new EventGroup(shareCandidate.getValues(), false);
                        } else {
                            log("transformSocialInfo: Unexpected group type, please add it " + shareCandidate.getClass());
                        }
                    } else if (shareCandidate instanceof VirtualMediaItem) {
                        // The virtual copy is built from the same items list as the original.
                        shareCandidate = new VirtualMediaItem(((VirtualMediaItem)shareCandidate).getItems());
                    } else if (shareCandidate instanceof MediaItem) {
                        shareCandidate = new MediaItem(shareCandidate.getValues(), false);
                    } else {
                        // Repeats of any other entity kind are dropped.
                        continue;
                    }

                    // Non-virtual copies take the original's object ID so later checks, such as
                    // the previous-entry match above, see them as the same entity.
                    if (!shareCandidate.isVirtual()) {
                        shareCandidate.setObjectID(shareCandidatePID);
                    }
                }

                // Owned events fill the shared-from participants and received events fill the
                // shared-to participants.
                if (sharedFromMe) {
                    shareCandidate.setSharedFromParticipants(event.getParticipants());
                } else {
                    shareCandidate.setSharedToParticipants(event.getParticipants());
                }
                shareCandidate.setConversationEvent(event);
                results.add(shareCandidate);
            }
        }

        return results;
    }

    /**
     * Replaces each group with its child groups followed by its items, optionally preceded by the
     * group itself; other entities pass through unchanged. Only one level is expanded. Example:
     * [album A with group G and items x, y; item z] with includeGroups true gives [A, G, x, y, z].
     */
    private List<MediaEntity> flattenGroups(List<MediaEntity> mediaItems, boolean includeGroups) {
        List<MediaEntity> results = new ArrayList<MediaEntity>(mediaItems.size());

        for (MediaEntity entity : mediaItems) {
            if (entity instanceof MediaItemGroup) {
                MediaItemGroup group = (MediaItemGroup)entity;

                if (entity.isAlbum()) {
                    group.getIntrinsicRealTimesGroup();
                }

                if (includeGroups) {
                    results.add(group);
                }

                results.addAll(group.getGroups());
                results.addAll(group.getItems());

            } else {
                results.add(entity);
            }
        }
        return results;
    }

    /**
     * The flags predicate with mask 524288 uses operator 8 when visible only and 10 otherwise;
     * every item, group and story query receives it.
     */
    private MediaPropertyPredicate buildSortProperty(boolean visible) {
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(
                524288,
                MediaEntity.PROPERTY_FLAGS,
                visible ? 8 : 10);

        return predicate;
    }

    /**
     * Opens a fresh batch for each query and keeps it so cancel can abort it. Holding the lock
     * stops cancel from seeing a half-set handle. The result arrives later in onQueryComplete.
     */
    private void executeQuery(MediaPropertyQuery query) {
        synchronized (queries) {
            MediaLibrary library = MediaLibrary.getInstance();
            pendingLibraryQuery = library.createBatch();
            library.runQueryAsync(query, 3, pendingLibraryQuery, this);
        }
    }

    /**
     * This method is used to update a media query with a predicate specifying the type filter.
     * The method adds to the query passed in, a predicate for the type filter.
     *
     * @param query A query to update with a filter predicate.
     * @param descriptor The MediaContentQueryDescriptor object containing the data used to construct
     *                  the predicate.
     * @param connectedGroup The connectedGroup we use to set a predicate on.
     */
    private void applyTypeFilter(MediaPropertyQuery query,
                                 MediaContentQueryDescriptor descriptor,
                                 int connectedGroup) {
        // A filter of 0 adds nothing. Value 2 uses operator 8 and any other non-zero value uses
        // operator 10, both with mask 256. For example, a filter of 1 adds (256, flags, 10).
        int type = descriptor.getTypeFilter();
        if (type != 0) {
            boolean isVideo = type == 2;
            query.addPredicate(new MediaPropertyPredicate(256,
                    MediaEntity.PROPERTY_FLAGS,
                    isVideo ? 8 : 10), connectedGroup);
        }
    }

    /**
     * Prints out a message so that it can be viewed in the log.
     *
     * @param message The message we need to view in the log
     */
    private void log(String message) {
        RtLog2.verbose("RP-Application", "[" + this + "] " + message);
    }

    /**
     * A non-null list is delivered only if the device lookup for the descriptor's scope returns at
     * least one device. Otherwise, or if the lookup throws, the listener gets a result with a null
     * list but the same sections. usesAllDevices picks getDevicesMatching; otherwise
     * getDevicesByFlags is used.
     */
    private void notifyQueryDidEnd(final List<MediaEntity> mediaContentList, final List<Section> sectionList, final MediaContentQueryDescriptor descriptor, final Exception e) {
        if (listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaContentQueryResult currentResult = null;
                    if (mediaContentList != null) {
                        try {
                            List<Device> deviceList = descriptor.usesAllDevices() ?
                                    DeviceManager.getInstance().getDevicesMatching(descriptor.getDeviceScope()) :
                                    DeviceManager.getInstance().getDevicesByFlags(descriptor.getDeviceScope());
                            if (deviceList.size() > 0) {
                                currentResult = new MediaContentQueryResult(mediaContentList, sectionList);
                            }
                        } catch (Exception e) {
                            // Eat the exception
                            currentResult = null;
                        }
                    }

                    if (currentResult == null) {
                        currentResult = new MediaContentQueryResult(null, sectionList);
                    }

                    try {
                        listener.mediaContentQueryDidEnd(MediaContentQuery.this, currentResult, e);
                    } catch (Exception ex) {
                        // Listener failures are logged so they do not escape on the handler's
                        // thread.
                        RtLog2.errorWithCause("RP-Application", "onQueryDidEnd(): ", ex);
                    }
                }
            });
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * The will-begin notice is posted before any branch, so even the preset path and the empty
     * path send both callbacks.
     */
    public void execute() {
        RtLog2.debug("RP-MediaLibrary", "query --  query start, preparing querie(s)");
        ArrayList<String> connectedList = collectDeviceNames();
        boolean queried = false;

        ArrayList<MediaPropertyQuery> queryList = new ArrayList<MediaPropertyQuery>(2); // the actual queries to be run

        notifyQueryWillBegin();
        if (presetEntities != null) {
            notifyQueryDidEnd(presetEntities, null, this.queryDescriptor, null);
            return;
        }

        // The builders read activeDescriptor, but rootAlbumType below is taken from the unadjusted
        // queryDescriptor.
        activeDescriptor = queryDescriptor.withModeAdjustments();
        if (connectedList.size() > 0) {
            int modes = activeDescriptor.getModes();
            // Mode bits 2 or 4 add a group query, bit 1 an item query and bits 8 or 16 a story
            // query; a non-zero share mode adds a share query. For example, modes 0x7 with share
            // mode 0 gives two stages, groups and items.
            boolean shouldWaitForHighestFidelityQuery = (modes & 6) != 0;
            boolean shouldInsertMediaItems = (modes & 1) != 0;
            boolean shouldInsertStories = (modes & 0x18) != 0;

            boolean shouldQueryShareEvents = activeDescriptor.getShareMode() != 0;

            int rootAlbumType = queryDescriptor.getRootAlbumType();
            SortOption so = activeDescriptor.getSortOption();

            // Results from every stage are appended into one list, so with two or more stages a
            // single database order cannot cover the whole list. Unless the sort key is 2, a
            // comparator is built (reversed for descending) and so is nulled so the builders
            // request no order. With one stage, or sort key 2, the library's order is kept and no
            // comparator is used.
            int numQueryStages = (shouldQueryShareEvents ? 1 : 0) + (shouldWaitForHighestFidelityQuery ? 1 : 0) + (shouldInsertMediaItems ? 1 : 0) + (shouldInsertStories ? 1 : 0);
            Comparator<MediaEntity> sort = null;
            if (numQueryStages > 1 &&
                    null != so &&
                    so.getSortKey() != 2) {
                sort = new MediaEntityComparator(so);
                if (!so.isAscending()) {
                    sort = Collections.reverseOrder(sort);
                }
                // we'll have to sort in memory
                so = null;
            }

            // The share query must be queued first: addSharedEventIds, run before each later
            // query, relies on share events already collected.
            if (shouldQueryShareEvents) {
                queryShareEvents(so, queryList);
            }

            if (shouldWaitForHighestFidelityQuery) {
                queryGroups(connectedList, so, rootAlbumType, queryList);
            }

            if (shouldInsertMediaItems) {
                queryMediaItems(connectedList, so, queryList);
            }

            if (shouldInsertStories) {
                queryStories(connectedList, so, rootAlbumType, queryList);
            }

            // No eligible devices or no stage bits leave the list empty, and the listener then
            // receives a null list.
            if (queryList.size() > 0) {
                queried = true;
                startQueries(queryList, sort);
            }
        }

        if (!queried) {
            notifyQueryDidEnd(null, null, this.queryDescriptor, null);
        }
    }

    @Override
    public final void onQueryComplete(MediaLibrary library, MediaPropertyQuery query, List<MediaObject> results, Exception e) {
        synchronized (queries) {
            // Uses the snapshot taken by startQueries, not activeDescriptor.
            MediaContentQueryDescriptor descriptor = runningDescriptor;
            int modes = descriptor.getModes();
            boolean includeSharedItems = descriptor.getShareMode() != 0;

            List<Section> sections = null;
            List<MediaEntity> entities = null;

            // After cancel, the completion reports AbortedException even if results arrived, which
            // also discards them below.
            if (aborted) {
                e = new AbortedException();
            }

            // Completions for queries not in the current queue, such as those from a run that
            // startQueries has since replaced, are ignored without touching this run's state.
            if (queries.indexOf(query) == -1) {
                // this is not the query we are looking for, still wait for a correct query
                return;
            }

            pendingLibraryQuery = null;

            if (results != null) {
                // Types 4 and 5 are the share queries from buildShareQuery; all other types feed
                // the entity list.
                if (query.getType() == 4 || query.getType() == 5) {
                    for (MediaObject object : results) {
                        if (object instanceof ShareEvent) {
                            pendingShareEvents.add((ShareEvent)object);
                        }
                    }
                } else {
                    for (MediaObject object : results) {
                        if (object instanceof MediaEntity) {
                            pendingEntities.add((MediaEntity)object);
                        }
                    }
                }
            }

            // On any error the queue and gathered data are dropped, so entities stays null and
            // only the exception reaches the listener.
            if (e != null) {
                queries.clear();
                pendingEntities.clear();
                pendingShareEvents.clear();
            }

            if (e == null) {
                queries.remove(query);

                // With share mode on, each remaining query runs only if addSharedEventIds found
                // IDs for its type, or it is type 5; otherwise it is removed unrun. The return
                // leaves the run open until the next completion. Example: share events all of type
                // 2 mean the item query is skipped and the group query is limited to those IDs.
                while (!queries.isEmpty()) {
                    MediaPropertyQuery nextQuery = queries.get(0);

                    if (!includeSharedItems || addSharedEventIds(nextQuery, pendingShareEvents)) {
                        executeQuery(nextQuery);
                        return;
                    }

                    queries.remove(nextQuery);
                }

                // no next query, we are done
                List<MediaEntity> mediaContentList = pendingEntities;
                if (includeSharedItems) {
                    mediaContentList = transformSocialInfo(mediaContentList, pendingShareEvents);
                }

                // flatten it all if requested
                if ((modes & 6) != 0) {
                    if (descriptor.getRootAlbum() != null && descriptor.includesSubAlbums()) {
                        mediaContentList = flattenGroups(mediaContentList, descriptor.includesGroups());
                    }
                }

                // filter out curated stories if requested
                removeCuratedStories(mediaContentList, descriptor);

                if (sortComparator != null) {
                    Collections.sort(mediaContentList, sortComparator);
                }

                mediaContentList = filterEntities(mediaContentList, descriptor);

                // Sections use the snapshot's sort option, not the possibly nulled one from
                // execute, so they still follow the requested order.
                if (descriptor.generatesSections() && descriptor.getSortOption() != null) {
                    sections = SectionsGenerator.generateSectionsForSort(descriptor.getSortOption(), mediaContentList, ApplicationState.getInstance().getApplicationContext());
                }

                entities = mediaContentList;
            }

            // Clearing these lets the next startQueries begin cleanly; the list itself was already
            // handed on as entities.
            pendingEntities = null;
            runningDescriptor = null;
            aborted = false;

            RtLog2.debug("RP-MediaLibrary", "query --  query end, before UI notification");
            this.notifyQueryDidEnd(entities, sections, descriptor, e);
        }
    }

    /**
     * A non-empty collection ID restricts the query to that collection. Otherwise it matches items
     * of the descriptor's media types, with an optional vend-origin predicate. The shared
     * predicates, transfers, expansion, properties and limit are applied in either case.
     */
    protected MediaPropertyQuery createMediaItemQuery(ArrayList<String> connectedGroupList, SortOption so) {
        boolean ignoreInProgressShareAggregates = activeDescriptor.ignoresInProgressShareAggregates();
        String collectionId = activeDescriptor.getCollectionId();
        boolean hiddenAndDeleted = activeDescriptor.includesHiddenAndDeleted();
        String storageType = activeDescriptor.getStorageType();

        MediaPropertyQuery query;
        SortDescriptor mainSort = null;
        if (so != null) {
            mainSort = so.createItemSortOrder();
        }

        if ((collectionId != null) && (collectionId.length() > 0)) {
            ArrayList<String> cids = new ArrayList<String>(1);
            cids.add(collectionId);

            query = MediaPropertyQuery.forCollections(cids, connectedGroupList, mainSort);
        } else {
            query = MediaPropertyQuery.forItems(activeDescriptor.getMediaTypes(), connectedGroupList, activeDescriptor.includesTransferred(), mainSort);

            // note any vend origin
            int vendOrigin = activeDescriptor.getVendOrigin();
            // A vend origin of 0 adds no predicate.
            if (vendOrigin != 0) {
                query.addPredicate(new MediaPropertyPredicate(vendOrigin, MediaEntity.PROPERTY_FLAGS, 8));
            }
        }

        if (storageType != null) {
            query.addPredicate(new MediaPropertyPredicate(storageType, MediaItem.storageType, 1));
        }

        query.addPredicate(buildSortProperty(activeDescriptor.isVisibleOnly()));

        if (hiddenAndDeleted) {
            query.addPredicate(createMediaItemFilter());
        }

        // if caller requested a type filter, apply it
        applyTypeFilter(query, activeDescriptor, 0);

        if (ignoreInProgressShareAggregates) {
            query.addPredicate(new MediaPropertyPredicate(1, MediaEntity.PROPERTY_SHARE_STATE, 9));
        }

        addTransferredItems(query);

        query.setExpandGroups(activeDescriptor.expandsGroups());

        query.setProperties(activeDescriptor.getProperties());

        // The limit key is the query's own type, so the descriptor's limit applies to the
        // top-level results.
        query.setLimit(query.getType(), activeDescriptor.getLimit());

        return query;
    }

    /**
     * With a root album the query lists that album's contents. Otherwise it lists groups, and in
     * share modes 1 and 2 the parent-group predicate at connected group 0 is removed when its
     * value is null; that lookup must find a predicate there, since its result is dereferenced.
     */
    protected MediaPropertyQuery createGroupQuery(ArrayList<String> connectedGroupList, SortOption so, int rootAlbumType) {
        SortDescriptor mainSort = null, childSort = null;
        if (so != null) {
            mainSort = so.createSortOrder();
            childSort = so.createItemSortOrder();
        }

        boolean ignoreInProgressShareAggregates = activeDescriptor.ignoresInProgressShareAggregates();
        boolean includeSubAlbums = activeDescriptor.includesSubAlbums();
        // True when listing a root album's contents with sub-albums; in that case the share-state
        // predicate below is not added.
        boolean isChildGroup = (activeDescriptor.getRootAlbum() != null) && includeSubAlbums;
        boolean hiddenAndDeleted = activeDescriptor.includesHiddenAndDeleted();
        MediaPropertyQuery query;

        MediaEntity rootAlbum = activeDescriptor.getRootAlbum();

        if (rootAlbum != null) {
            ArrayList<String> pids = new ArrayList<String>(1);
            pids.add(rootAlbum.getPersistentID());

            query = MediaPropertyQuery.forGroupContents(pids, connectedGroupList, mainSort);
        } else {
            int type = activeDescriptor.getShareMode();
            query = MediaPropertyQuery.forGroups(connectedGroupList, mainSort);
            if (type == 2 || type == 1) {
                MediaPropertyPredicate predicate = query.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);

                if (predicate.getValue() == null) {
                    query.removePredicate(predicate);
                }
            }
        }

        query.addPredicate(buildSortProperty(activeDescriptor.isVisibleOnly()));

        if (hiddenAndDeleted) {
            query.addPredicate(createMediaItemFilter(), 0);
        }

        applyTypeFilter(query, activeDescriptor, 0);

        int connectedGroup = 1;
        int modes = activeDescriptor.getModes();
        int groupTypes = 0;
        // Only mode bits 2 and 4 pass into the group-type mask on connected group 1; for example,
        // modes 6 give a mask of 6, and modes 2 give 2.
        if ((modes & 2) != 0) {
            groupTypes |= 2;
        }

        if ((modes & 4) != 0) {
            groupTypes |= 4;
        }

        query.addPredicate(new MediaPropertyPredicate(groupTypes, MediaItemGroup.PROPERTY_GROUP_TYPE, 8), connectedGroup);

        // A root album type of -1 means no subtype restriction.
        if (rootAlbumType != -1) {
            // add album subtype requirements here
            query.addPredicate(new MediaPropertyPredicate(rootAlbumType, MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 8));
        }

        int mediaTypes = activeDescriptor.getMediaTypes();

        if (mediaTypes != 0) {
            query.addPredicate(new MediaPropertyPredicate(mediaTypes, MediaItem.mediaType, 8), 0);
        }

        query.setLimit(7, 0);
        query.setLimit(6, 0);

        // With sub-albums, key 4 becomes unlimited and key 7 rises from 0 to 5; without them key 5
        // is set to 0. The expansion value that stays in effect is the descriptor's, set further
        // down.
        if (includeSubAlbums) {
            query.setLimit(4, Integer.MAX_VALUE);
            query.setLimit(7, 5);
            query.setExpandGroups(true);
        } else {
            query.setLimit(5, 0);
            query.setExpandGroups(false);
        }

        if (!isChildGroup && ignoreInProgressShareAggregates) {
            query.addPredicate(new MediaPropertyPredicate(1, MediaEntity.PROPERTY_SHARE_STATE, 9));
        }

        // When a subscriber ID exists, only entities with that owner ID match.
        String ownerID = AppConfig.getSubscriberId();
        if (ownerID != null) {
            query.addPredicate(new MediaPropertyPredicate(ownerID, MediaEntity.PROPERTY_OWNERID, 1));
        }

        query.setSortOrder(childSort, 0);

        addTransferredItems(query);

        query.setExpandGroups(activeDescriptor.expandsGroups());

        query.setProperties(activeDescriptor.getProperties());

        query.setLimit(query.getType(), activeDescriptor.getLimit());
        return query;
    }

    /**
     * Same shape as the group query, but the group-type mask comes from mode bits 8 and 16. It
     * adds no hidden/deleted, type, media-type or share-state predicates.
     */
    protected MediaPropertyQuery createStoryQuery(ArrayList<String> connectedGroupList, SortOption so, int rootAlbumType) {
        SortDescriptor mainSort = null, childSort = null;
        if (so != null) {
            mainSort = so.createSortOrder();
            childSort = so.createItemSortOrder();
        }

        boolean includeSubAlbums = activeDescriptor.includesSubAlbums();
        MediaPropertyQuery query;

        MediaEntity rootAlbum = activeDescriptor.getRootAlbum();

        if (rootAlbum != null) {
            ArrayList<String> pids = new ArrayList<String>(1);
            pids.add(rootAlbum.getPersistentID());

            query = MediaPropertyQuery.forGroupContents(pids, connectedGroupList, mainSort);
        } else {
            int type = activeDescriptor.getShareMode();
            query = MediaPropertyQuery.forGroups(connectedGroupList, mainSort);
            if (type == 2 || type == 1) {
                MediaPropertyPredicate predicate = query.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);

                if (predicate.getValue() == null) {
                    query.removePredicate(predicate);
                }
            }
        }

        query.addPredicate(buildSortProperty(activeDescriptor.isVisibleOnly()));

        int connectedGroup = 1;
        int modes = activeDescriptor.getModes();
        int groupTypes = 0;
        if ((modes & 8) != 0) {
            groupTypes |= 8;
        }

        if ((modes & 0x10) != 0) {
            groupTypes |= 0x10;
        }

        query.addPredicate(new MediaPropertyPredicate(groupTypes, MediaItemGroup.PROPERTY_GROUP_TYPE, 8), connectedGroup);

        if (rootAlbumType != -1) {
            // add album subtype requirements here
            query.addPredicate(new MediaPropertyPredicate(rootAlbumType, MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 8));
        }

        query.setLimit(7, 0);
        query.setLimit(6, 0);
        if (includeSubAlbums) {
            query.setLimit(4, Integer.MAX_VALUE);
            query.setLimit(7, 5);
            query.setExpandGroups(true);
        } else {
            query.setLimit(5, 0);
            query.setExpandGroups(false);
        }

        String ownerID = AppConfig.getSubscriberId();
        if (ownerID != null) {
            query.addPredicate(new MediaPropertyPredicate(ownerID, MediaEntity.PROPERTY_OWNERID, 1));
        }

        query.setSortOrder(childSort, 0);

        addTransferredItems(query);

        query.setExpandGroups(activeDescriptor.expandsGroups());

        query.setProperties(activeDescriptor.getProperties());

        query.setLimit(query.getType(), activeDescriptor.getLimit());
        return query;
    }

    /**
     * Hook for filtering the entity list based on the descriptor data; returns the input unchanged.
     *
     * @param input The list of entity objects we wish to filter, based on the descriptor data.
     * @param descriptor The descriptor data used for filtering
     * @return The filtered list of entity objects
     */
    protected List<MediaEntity> filterEntities(List<MediaEntity> input, MediaContentQueryDescriptor descriptor) {
        return input;
    }

    /**
     * Aborts only a batch that is in flight; with none, nothing changes. If a completion still
     * arrives, the aborted flag turns it into an AbortedException and ends the run.
     */
    public void cancel() {
        synchronized (queries) {
            if (pendingLibraryQuery != null) {
                aborted = true;
                pendingLibraryQuery.abort();
                pendingLibraryQuery = null;
            }
        }
    }

    public void setScrollPosition(TableView.ScrollPosition scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /**
     * Setter method used to assign the listener object for query callbacks. The caller may pass a
     * handler used to post events; if none is given, a Handler is created on the calling thread.
     *
     * @param listener The listener object to be notified of query events.
     * @param handler The handler object used by the caller thread for event notification.
     */
    public void setListener(MediaContentQueryListener listener, Handler handler) {
        this.listener = listener;
        if (listener != null) {
            // Handler() with no arguments binds to the calling thread's Looper, so without an
            // explicit handler this must be called on a thread that has one.
            this.handler = handler != null ? handler : new Handler();
        } else {
            this.handler = null;
        }
    }

    public void setQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        // Rejecting null here lets execute and collectDeviceNames use the descriptor without
        // checks.
        if (queryDescriptor == null) {
            throw new NullPointerException();
        }
        this.queryDescriptor = queryDescriptor;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Starts a run by replacing the queue and all gathered data, so results of any earlier run are
     * lost. Only the head is executed here; onQueryComplete chains the rest. activeDescriptor must
     * already be set, as execute does. An empty list starts nothing, and no completion is ever
     * reported.
     */
    protected final void startQueries(List<MediaPropertyQuery> newQueries, Comparator<MediaEntity> sort) {
        synchronized (queries) {
            aborted = false;
            queries.clear();
            queries.addAll(newQueries);

            pendingEntities = new ArrayList<MediaEntity>();
            pendingShareEvents = new ArrayList<ShareEvent>();

            sortComparator = sort;

            runningDescriptor = new MediaContentQueryDescriptor(activeDescriptor);

            if (queries.size() > 0) {
                executeQuery(queries.get(0));
            }
        }
    }

    /**
     * Runs only when the descriptor includes transfers and at least one transfer exists for the
     * scoped devices. Transfers without a media item are skipped. Each item gets its own copy of
     * the transfer's person-ID list before being attached as an additional item.
     */
    private void addTransferredItems(MediaPropertyQuery itemQuery) {
        if (activeDescriptor.includesTransfers()) {
            ArrayList<Device> deviceList = DeviceManager.getInstance().getDevicesByFlags(activeDescriptor.getDeviceScope());

            List<Transfer> transferList = TransferManager.getInstance().getTransfersForDevices(deviceList);
            if (transferList.size() > 0) {
                List<MediaObject> transferredItems = new ArrayList<MediaObject>();
                for (Transfer transfer : transferList) {
                    MediaItem item = transfer.getMediaItem();
                    if (item != null) {
                        List<String> personIdList = transfer.getPersonIds();
                        if (personIdList != null) {
                            ArrayList<String> clone = new ArrayList<String>(personIdList.size());
                            for (String personId : personIdList) {
                                clone.add(personId);
                            }
                            item.setGroupPersonIdList(clone);
                        }
                        transferredItems.add(item);
                    }
                }

                itemQuery.setAdditionalItems(transferredItems);
                itemQuery.setIncludeAdditionalItems(true);
            }
        }
    }

    /**
     * The same mask-256, operator-10 predicate that applyTypeFilter builds for a non-video type
     * filter.
     */
    private MediaPropertyPredicate createMediaItemFilter() {
        MediaPropertyPredicate predicate;
        predicate = new MediaPropertyPredicate(256,
                MediaEntity.PROPERTY_FLAGS,
                10);
        return predicate;
    }

    /**
     * Maps query type to share event type: 0 to 1, 1 to 2, type 5 runs unchanged, and any other
     * type to 0. Matching events' getEntityCount() values become an ID predicate with operator 5
     * added to the query in place. Example: a type 0 query and events of types 1, 1, 2 with counts
     * 10, 11, 20 give the predicate [10, 11] and return true.
     */
    private boolean addSharedEventIds(MediaPropertyQuery itemQuery, List<ShareEvent> events) {
        List<Long> entityIDs = new ArrayList<Long>();
        int type = itemQuery.getType();
        int shareType;
        switch (type) {
            case 0:
                shareType = 1;
                break;
            case 1:
                shareType = 2;
                break;
            case 5:
                return true;
            default:
                shareType = 0;
                break;
        }

        for (ShareEvent event : events) {
            if (event.getEventType() == shareType) {
                entityIDs.add(event.getEntityCount());
            }
        }

        boolean haveSharedEntities = !entityIDs.isEmpty();

        if (haveSharedEntities) {
            // restrict the query to the shared entity ids
            itemQuery.addPredicate(new MediaPropertyPredicate(entityIDs, MediaDatabaseSchema.idProperty, 5));
        }

        // False tells onQueryComplete to drop the query without running it.
        return haveSharedEntities;
    }

    /**
     * Returns device IDs. A specific device in the descriptor takes precedence over the scope; in
     * both cases only eligible devices are kept. An empty result makes execute report a null list.
     */
    private ArrayList<String> collectDeviceNames() {
        ArrayList<String> connectedDeviceList = new ArrayList<String>();
        Device specificDevice = queryDescriptor.getDevice();
        if (specificDevice != null) {
            // if a device is specified, we are only looking at data for that device
            if (isEligibleDevice(specificDevice)) {
                connectedDeviceList.add(specificDevice.getDeviceId());
            }
        } else {
            // No specific device specified, so look at the devices from the device manager
            for (Device device : DeviceManager.getInstance().getDevicesMatching(queryDescriptor.getDeviceScope())) {
                if (isEligibleDevice(device)) {
                    connectedDeviceList.add(device.getDeviceId());
                }
            }
        }

        return connectedDeviceList;
    }

    private boolean isEligibleDevice(Device device) {
        // State 3 is the only accepted state.
        return device.getState() == 3;
    }

    private void queryStories(ArrayList<String> connectedList, SortOption so, int rootAlbumType, ArrayList<MediaPropertyQuery> queryList) {
        MediaPropertyQuery storyQuery = createStoryQuery(connectedList, so, rootAlbumType);

        // Each of these queue helpers appends a query only if its builder returned non-null, so
        // overriding builders can drop a stage by returning null.
        if (storyQuery != null) {
            queryList.add(storyQuery);
        }
    }

    private void queryMediaItems(ArrayList<String> connectedList, SortOption so, ArrayList<MediaPropertyQuery> queryList) {
        MediaPropertyQuery mediaItemQuery = createMediaItemQuery(connectedList, so);
        if (mediaItemQuery != null) {
            queryList.add(mediaItemQuery);
        }
    }

    private void queryGroups(ArrayList<String> connectedList, SortOption so, int rootAlbumType, ArrayList<MediaPropertyQuery> queryList) {
        MediaPropertyQuery groupQuery = createGroupQuery(connectedList, so, rootAlbumType);
        if (groupQuery != null) {
            queryList.add(groupQuery);
        }
    }

    private void queryShareEvents(SortOption so, ArrayList<MediaPropertyQuery> queryList) {
        MediaPropertyQuery shareEventQuery = buildShareQuery(so);
        if (shareEventQuery != null) {
            queryList.add(shareEventQuery);
        }
    }

    /**
     * Removes curated video stories in place when mode bit 8 is set but the descriptor does not
     * include stories. Every list passed in is an ArrayList built in this class, so iterator
     * removal is supported.
     */
    private void removeCuratedStories(List<MediaEntity> mediaContentList, MediaContentQueryDescriptor descriptor) {
        boolean hasCurated = (descriptor.getModes() & 8) != 0;
        boolean hasStories = descriptor.includesStories();
        if (hasCurated && !hasStories) {
            // look for curated
            Iterator<MediaEntity> iterator = mediaContentList.iterator();
            while (iterator.hasNext()) {
                MediaEntity entity = iterator.next();
                if (entity.isVideoStory() && entity.isCuratedVideoStory()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Both callbacks are posted through the handler given to setListener, and will-begin is posted
     * before did-end for each execute. query_error is non-null on failure or abort. The result's
     * list is null on error, when nothing was queried, or when no device matched the scope.
     */
    public interface MediaContentQueryListener {

        void mediaContentQueryWillBegin(MediaContentQuery query);

        void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult queryResult, Exception query_error);
    }
}
