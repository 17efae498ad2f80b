/*
 * Turns family bus messages into notifications. Model-change messages are diffed by member tag,
 * and any newly appearing members trigger a new-members notification. Item-added messages flow
 * through a reactive pipeline that keeps only remote items owned by another user. It then
 * throttles them, so at most one item per window shows a thumbnail notice and marks the family
 * snackbar as synced.
 */
package com.gallavio.client.engine;

import app.bus.MessageHandler;
import app.family.FamilyState;
import app.mediametadata.MediaMetadataUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilySnackbarStore;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.RxUtils;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FamilyChangeHandler implements MessageHandler {

    /**
     * 10 * 1000 = 10000 ms, the throttle window used by the item-added pipeline.
     */
    private final long throttleMillis = 10 * 1000;

    private final Controller controller;

    private final ProfileHelper profileHelper;
    private final PublishSubject<FamilyItemAdded> addedSubject;

    public FamilyChangeHandler(Controller controller, ProfileHelper profileHelper) {
        this.controller = controller;
        this.profileHelper = profileHelper;
        addedSubject = PublishSubject.create();
        // throttleLast emits only the most recent surviving item at the end of each window; e.g.
        // three foreign items added within 10 seconds produce a single onItemAdded call for the
        // last one. An error is logged and terminates the subscription.
        addedSubject
                .filter(this::isNewItem)
                .map(FamilyItemAdded::getItemId)
                .filter(this::isOwnedByOther)
                .throttleLast(getThrottleMillis(), TimeUnit.MILLISECONDS)
                .subscribe(this::onItemAdded, RxUtils.logError);
    }

    private Set<String> collectIds(FamilyState state) {
        Set<String> ids = new HashSet<>();
        for (FamilyState.FamilyMember m : state.getMembers()) {
            ids.add(m.getTag());
        }
        return ids;
    }

    private void handleModelChange(FamilyModelChangeBusMessage msg) {
        FamilyState newModel = msg.getNewModel();

        FamilyState oldModel = msg.getOldModel();

        // An old model with no members leaves nothing to diff against, so an empty-to-filled
        // change shows no new-member notification.
        if (oldModel.hasNoMembers()) return;

        Set<String> newMembers = findNewMembers(oldModel, newModel);
        if (!newMembers.isEmpty()) {
            onNewMembers(newModel, newMembers);
        }
    }

    private boolean isNewItem(FamilyItemAdded msg) {
        return !msg.isLocal();
    }

    /**
     * Looks the item up in the table of source 2048 and compares its "owner" column with the
     * current user id; a null owner, or one equal to the user, yields false.
     */
    private boolean isOwnedByOther(Long itemId) {
        Table photos = Controller.getInstance().getTaskQueue().getSource(2048)
                .getTable();

        Record item = MediaMetadataUtils.findItemByKey(itemId, photos);
        String owner = item.getString(item.getColumnIndex("owner"));
        String me = profileHelper.getUserId();
        return owner != null && !owner.equals(me);
    }

    protected long getThrottleMillis() {
        return throttleMillis;
    }

    /**
     * Set difference of member tags: old {a, b} and new {b, c} give {c}; removed members never
     * appear.
     */
    protected Set<String> findNewMembers(FamilyState oldState, FamilyState newState) {
        Set<String> oldIds = collectIds(oldState);
        Set<String> newIds = collectIds(newState);
        newIds.removeAll(oldIds);
        return newIds;
    }

    /**
     * Both parameters are ignored; any non-empty set of new members leads to the same
     * notification.
     */
    protected void onNewMembers(FamilyState newModel, Set<String> newIds) {
        refreshView();
    }

    protected void onItemAdded(Long itemId) {
        addFamilyMember(itemId);
        showFamilyNotice();
    }

    protected void addFamilyMember(Long itemId) {
        controller.getNotificationController().showThumbnailNotification(itemId);
    }

    protected void refreshView() {
        controller.getNotificationController().showNewMembersInFamilyNotification();
    }

    protected void showFamilyNotice() {
        FamilySnackbarStore store = new FamilySnackbarStore();
        store.markSyncedCompletable().subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            handleModelChange((FamilyModelChangeBusMessage) message);
        } else if (message instanceof FamilyItemAdded) {
            FamilyItemAdded msg = (FamilyItemAdded) message;
            addedSubject.onNext(msg);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
