/*
 * Backs a screen that lists a label's members. It lazily loads and caches the label and its owner,
 * and checks whether the current user owns the label. Leaving and unsharing are delegated to a
 * LabelActionController built for the label. The member list loads on the io scheduler, and the
 * adapter is handed to the view on the main thread. Failures are logged and turned into defaults:
 * false for ownership, an empty member list, or no action.
 */
package com.gallavio.android.controller;

import android.content.Context;

import app.collection.NamedItem;
import app.display.BaseScreen;
import app.factory.ServiceProvider;
import app.ui.FamilyMemberAdapter;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.LabelUsersStore;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class LabelMembersViewController {

    private final LabelMembersView screen;
    private final Long labelId;
    private final Controller controller;
    private final LabelUsersStore dataAccess;
    /**
     * Loaded on the first getLabel call and cached for this controller's lifetime; it is never
     * reloaded afterwards.
     */
    private Label label;
    /**
     * Cached like label; an IOException while loading leaves it null, so the next call retries.
     */
    private NamedItem labelOwner;
    private final ProfileHelper profileHelper;

    private LabelMembersViewController(LabelMembersView screen,
                                       Long labelId,
                                       Controller controller,
                                       LabelUsersStore dataAccess,
                                       ProfileHelper profileHelper) {
        this.screen = screen;
        this.labelId = labelId;
        this.controller = controller;
        this.dataAccess = dataAccess;
        this.profileHelper = profileHelper;
    }

    /**
     * Factory that wires the shared controller, the label-user repository and a profile helper
     * built from the context; the constructor is private, so instances come from here.
     */
    public static LabelMembersViewController create(LabelMembersView screen, Long labelId, Context context) {
        Controller controller = Controller.getInstance();
        LabelUsersStore dataAccess = LabelUsersRepository.getInstance();
        ProfileHelper profileHelper = ServiceProvider.createProfileHelper(context);
        return new LabelMembersViewController(screen, labelId, controller, dataAccess, profileHelper);
    }

    private LabelActionController createLabelController(Label label) {
        // The label's source comes from the labels collection using the shared task queue, and the
        // view's BaseScreen is passed to the action controller.
        BaseSource source = controller.getLabels().getLabelIcon(Controller.getInstance().getTaskQueue(), label);
        return new LabelActionController(controller, source, screen.getScreen());
    }

    private Label getLabel() {
        if (label == null) {
            label = controller.getLabels().getLabelById(labelId);
        }
        return label;
    }

    private NamedItem loadLabelOwner() throws IOException {
        if (labelOwner == null) {
            labelOwner = dataAccess.getOwnerByLabelId(labelId);
        }
        return labelOwner;
    }

    public String getLabelType2() {
        Label label = getLabel();
        return label.getLabelType();
    }

    public boolean isCurrentUserOwner() {
        try {
            NamedItem owner = loadLabelOwner();
            String currentUserId = profileHelper.getUserId();
            // Compares the owner's tag with the current user id; a missing owner, a null tag or a
            // load error all end in the catch and return false.
            return owner.getTag().equals(currentUserId);
        } catch (Exception e) {
            Logger.errorWithCause("LabelMembersViewController", LabelMembersViewController::getOwnerCheckErrorMessage, e);
            return false;
        }
    }

    public void leaveLabel(final Runnable onCompleteAction) {
        try {
            Label label = getLabel();
            LabelActionController labelController = createLabelController(label);
            // onCompleteAction is only handed to the action controller; if getting the label or
            // building the controller throws, it never runs.
            labelController.leaveLabel(label, onCompleteAction);
        } catch (Exception e) {
            Logger.errorWithCause("LabelMembersViewController", this::getLeaveErrorMessage, e);
        }
    }

    public void unshareLabel(final Runnable onCompleteAction) {
        try {
            Label label = getLabel();
            LabelActionController labelController = createLabelController(label);
            labelController.removeShare(label, onCompleteAction);
        } catch (Exception e) {
            Logger.errorWithCause("LabelMembersViewController", this::getUnshareErrorMessage, e);
        }
    }

    /**
     * A failure yields an empty list, so the adapter is built with no members instead of reporting
     * an error.
     */
    private List<? extends NamedItem> loadMembers() {
        try {
            return LabelUsersRepository.getInstance().getUsersByLabelId(labelId);
        } catch (Exception e) {
            Logger.errorWith("LabelMembersViewController", LabelMembersViewController::getMembersErrorMessage);
            return new ArrayList<>();
        }
    }

    public void loadMembersAsync() {
        // Loading runs on the io scheduler and the adapter is set on the main thread; errors after
        // loading, for example while building the adapter, go to logUpdateError.
        Observable.fromCallable(this::loadMembers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setMembersAdapter, LabelMembersViewController::logUpdateError);
    }

    private void setMembersAdapter(List members) throws Throwable {
        // The adapter receives the label guid and the current user id alongside the members.
        screen.setAdapter(new FamilyMemberAdapter(members, getLabel().getGuid(), profileHelper.getUserId(), false));
    }

    private static void logUpdateError(Throwable e) throws Throwable {
        Logger.errorWithCause("LabelMembersViewController", LabelMembersViewController::getUpdateErrorMessage, e);
    }

    private String getLeaveErrorMessage() {
        return "Error leaving label " + labelId;
    }

    private String getUnshareErrorMessage() {
        return "Error un-sharing label " + labelId;
    }

    private static String getOwnerCheckErrorMessage() {
        return "Error in isCurrentUserTheLabelOwner: return false";
    }

    private static String getMembersErrorMessage() {
        return "unable to get members for label";
    }

    private static String getUpdateErrorMessage() {
        return "error updating members";
    }

    /**
     * Implemented by the screen: it receives the members adapter and supplies the BaseScreen used
     * for label actions.
     */
    public interface LabelMembersView {
        void setAdapter(FamilyMemberAdapter adapter);

        BaseScreen getScreen();
    }
}
