/*
 * Shows one highlight as an album view and lets the user save it into an album, share it in
 * several ways, or discard it. On create it registers the highlight with the new-highlights
 * repository. It also subscribes, for the activity's lifetime, to feature-usage events and to the
 * premium hook status, which decides how the share-with-options item looks when the menu is built.
 * Saving starts a label picker for a result, and onActivityResult either merges the highlight into
 * the picked label or turns it into a new album by name, finishing the screen when done.
 * Feature-usage codes 2 to 6 set pending flags that onResume turns into a rate invitation and a
 * share crouton, while code 1 shows both at once.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.InvitationToRate;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightActionsController;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.FlashbackTitleBuilder;
import com.gallavio.client.source.FlashbackTitleMode;
import com.gallavio.client.source.Label;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import premium.PremiumTitleFormatter;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Album view for a single highlight, with actions to save it to an album,
 * share it or discard it.
 */
public class AndroidSingleHighlightView extends AndroidAlbumView {

    /**
     * Set by handleFeatureUsageEvent and cleared in onResume once the rate invitation has been
     * attempted.
     */
    private boolean inviteToRatePending = false;

    /**
     * Same pattern as inviteToRatePending, but for the share crouton.
     */
    private boolean featureHookPending = false;

    /**
     * Latest hook status from the coupon repository. It starts as FeatureNotSupported and is read
     * only when the options menu is created, so the share-with item stays hidden until the menu is
     * built after a different status arrives.
     */
    private PremiumFeatureHookStatus secureLinkStatus = PremiumFeatureHookStatus.FeatureNotSupported;
    
    /**
     * Looks the label up through the controller by the inherited label id, instead of using the
     * inherited currentLabel field.
     */
    private Label getCurrentLabel() {
        return Controller.getInstance().getLabels().getLabelById(this.label);
    }
    
    @Override
    protected String getAlbumName() {

        // An empty title is used while no label is loaded.
        if (currentLabel == null) {
            return "";
        }
        
        // Labels of flashback origin get a title built against the current time; all other labels
        // use their name.
        if ("flashback".equals(currentLabel.getOrigin())) {
            FlashbackTitleBuilder builder = new FlashbackTitleBuilder(controller.getStorage(), System::currentTimeMillis);
            return builder.buildTitle(currentLabel);

        }
        return currentLabel.getName();
    }

    @Override
    protected Event getAnalyticsEvent() {
        return Event.SCREEN_SINGLE_HIGHLIGHT_VIEW;
    }

    /**
     * Name suggested in the label picker. Flashback labels use the builder's N-years-ago mode;
     * others use their plain name.
     */
    private String getDefaultAlbumName(Label label) {
        if ("flashback".equals(label.getOrigin())) {
            FlashbackTitleBuilder builder = new FlashbackTitleBuilder(controller.getStorage(), System::currentTimeMillis);
            return builder.buildTitleWithMode(label, FlashbackTitleMode.NYearsAgo);
        }
        return label.getName();
    }

    private void launchLabelPicker(Label label) {
        Map<String, Object> params = new HashMap<>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        params.put("PARAM_DEFAULT_ALBUM_NAME", getDefaultAlbumName(label));
        // The request code 897 is what onActivityResult matches to recognise this picker's answer.
        Controller.getInstance().getConnectionProvider().startScreenWithResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params, 897, this);
    }

    public void handleSaveAction(Label currentLabel) {
        launchLabelPicker(currentLabel);
    }
    
    public void handleShareAction(Label label) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.shareHighlight(label, this);

    }

    public void handleShareToTvAction(Label label) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.shareWith(label, ServiceProvider.createShareToTvScreen(this));
    }

    public void handleShareWithPermissionsAction(Label label) {
        HighlightActionsController highlightActionsController = new HighlightActionsController();
        highlightActionsController.openSecureLinkScreen(label);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns either an existing label or a new album name. The merge or conversion
        // is handed to HighlightActionsController, which finishes the screen through the callback.
        // Other request codes and cancellations skip this block, and super runs in every case.
        if (requestCode == 897 && resultCode == Activity.RESULT_OK) {

            if (data.hasExtra("RESULT_LABEL_SELECTED")) {

                Label label = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");

                HighlightActionsController highlightActionsController = new HighlightActionsController();
                highlightActionsController.mergeHighlightsWithCallback(
                        getCurrentLabel(),
                        label,
                        this::finish
                );

            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {

                String albumName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                HighlightActionsController highlightActionsController = new HighlightActionsController();
                highlightActionsController.convertToAlbumAsyncWithCallback(getCurrentLabel(), albumName, this::finish);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NewHighlightsRepository newHighlightsRepository = ServiceProvider.getPhotoStore();
        final io.reactivex.rxjava3.disposables.CompositeDisposable disposableContainer = createLifecycleDisposable();
        
        // The highlight is added asynchronously. Completion needs no action, errors are logged,
        // and the subscription is disposed with the lifecycle container.
        final io.reactivex.rxjava3.core.Completable completable = newHighlightsRepository.addHighlightAsync(getCurrentLabel());
        disposableContainer.add(
                completable.subscribe(
                    () -> { doNothing(); },
                    RxUtils.logError
                )
        );

        // Feature-usage codes are delivered on the main thread, so handleFeatureUsageEvent can
        // show dialogs directly.
        createLifecycleDisposable().add(
                FeatureUsageObserver.Companion
                        .getInstance()
                        .getSubject()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                resCode -> handleFeatureUsageEvent((int) resCode)
                        )
        );

        // distinctUntilChanged drops repeats, so secureLinkStatus is written only when the hook
        // status actually changes.
        createLifecycleDisposable().add(
                ServiceProvider.createCouponRepository()
                        .observeHookStatus()
                        .distinctUntilChanged()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                e -> setSecureLinkStatus(e),
                                RxUtils.logError
                        )
        );
    }

    /**
     * Completion action for the add-highlight subscription; it declares Throwable to match the
     * RxJava Action signature.
     */
    private static void doNothing() throws Throwable {
    }

    private void setSecureLinkStatus(PremiumFeatureHookStatus status) throws Throwable {
        secureLinkStatus = status;

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_single_highlight_view, menu);

        final MenuItem shareWithItem = menu.findItem(R.id.menuid_highlights_share_with_options);
        if (shareWithItem != null) {
            updateShareWithOptionsItem(shareWithItem);
        }

        final MenuItem shareToTvMenuItem = menu.findItem(R.id.menuid_highlights_share_to_tv);
        if (shareToTvMenuItem != null) {
            MessageResolver localization = Controller.getInstance().getStorage();
            String oldTitle = (String) shareToTvMenuItem.getTitle();
            // Fills the ${TV_APP_NAME} placeholder in the menu title with the localized
            // tv_app_name text.
            shareToTvMenuItem.setTitle(StringUtil.replaceAllOccurrences(oldTitle, "${TV_APP_NAME}", localization.getString("tv_app_name")));

            // The share-to-TV item is shown only when the backup options report they are
            // satisfied.
            shareToTvMenuItem.setVisible(ServiceProvider.createBackupOptions().isSatisfied());
        }
        return true;
    }

    /**
     * The item is hidden when the server caps do not report secure links for items and labels,
     * including when the server version is unknown and the exception leaves the flag false.
     * Otherwise the hook status decides: FeatureNotSupported and Disabled hide it,
     * FeatureActivatableByPromotedPlan shows it with a premium-formatted title, and FeatureActive
     * shows it as is.
     */
    private void updateShareWithOptionsItem(final MenuItem shareWithItem) {
        boolean secureLinksForItemsAndLabelsSupported = false;
        try {
            if (ServiceProvider.getServerCaps().isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS)) {
                secureLinksForItemsAndLabelsSupported = true;
            }
        } catch (UnknownSapiVersionException e) {
        }

        if (!secureLinksForItemsAndLabelsSupported) {
            shareWithItem.setVisible(false);
            return;
        }

        switch (secureLinkStatus) {
            case FeatureNotSupported:
                shareWithItem.setVisible(false);
                return;
            case Disabled:
                shareWithItem.setVisible(false);
                return;
            case FeatureActivatableByPromotedPlan:
                String baseTitle = getString(R.string.common_share_link_securily);
                shareWithItem.setTitle(PremiumTitleFormatter.format(baseTitle, this));
                shareWithItem.setVisible(true);
                return;
            case FeatureActive:
                shareWithItem.setVisible(true);
                return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            // Discard looks the label up again by id, deletes it, and finishes the screen once the
            // deletion calls back.
            case R.id.menuid_highlights_discard:
                Label label = Controller.getInstance().getLabels().getLabelById(this.label);
                new LabelActionController(Controller.getInstance(), source, this).deleteLabel(label, this::finish);

                return true;

            case R.id.menuid_highlights_add_to_album:
                // Save and the share actions run only when hasPendingActions returns true, yet the
                // click is consumed either way. Tracking events are sent before this check, so
                // they are recorded even when no action runs.
                if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                    handleSaveAction(currentLabel);
                }

                return true;

            case R.id.menuid_highlights_share:

                getNavigator().track(Event.SHARE_WITHIN_HIGHLIGHT);

                if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                    handleShareAction(currentLabel);
                }
                return true;

            case R.id.menuid_highlights_share_with_options:

                getNavigator().track(Event.SHARE_WITHIN_HIGHLIGHT);

                if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                    handleShareWithPermissionsAction(currentLabel);
                }
                return true;

            case R.id.menuid_highlights_share_to_tv:

                getNavigator().track(Event.SHARE_TO_TV_STARTED);

                if (Controller.getInstance().getConnectionProvider().hasPendingActions()) {
                    handleShareToTvAction(currentLabel);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void playMontage() {

        getNavigator().track(Event.MOVIE_PLAY_WITHIN_HIGHLIGHT);

        // Plays the montage by toggling the current label in the filtered adapter with false.
        getFilteredAdapter().onLabelToggled(currentLabel, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        showRatingInviteIfPending();
        showFeatureHookIfPending();

    }

    /**
     * The flag is cleared after the attempt, so a later resume does not repeat it.
     */
    private void showRatingInviteIfPending() {
        if (inviteToRatePending) {
            InvitationToRate invitationToRate = new InvitationToRate(this);
            invitationToRate.maybeShowRateDialog();
            inviteToRatePending = false;
        }
    }

    private void showFeatureHookIfPending() {
        if (featureHookPending) {
            ServiceProvider.createInviteToShare(this).maybeShowCrouton();
            featureHookPending = false;
        }
    }

    /**
     * Code 1 shows the rate invitation and the share crouton at once. Codes 2 to 6 defer both to
     * the next onResume. Any other code is ignored.
     */
    private void handleFeatureUsageEvent(int resCode) {
        switch (resCode) {
            case 1:
                InvitationToRate invitationToRate = new InvitationToRate(this);
                invitationToRate.maybeShowRateDialog();

                ServiceProvider.createInviteToShare(this).maybeShowCrouton();

                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                inviteToRatePending = true;
                featureHookPending = true;
                break;
        }
    }

}
