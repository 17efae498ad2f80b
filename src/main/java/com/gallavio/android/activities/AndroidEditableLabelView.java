/*
 * Label screen that adds, on top of AndroidLabelView, an options menu for renaming, sharing,
 * deleting, playing and adding items. Most menu actions wrap the label id in a new Label and pass
 * it to a filtered adapter callback. Rename goes through an input dialog, and adding items goes
 * through a pick activity whose result arrives in onActivityResult. The options menu is kept in a
 * field so the multiselect entry can be pushed to the overflow while this screen is shown and set
 * back to show-if-room on destroy. reloadOptionsMenu fetches the cover label again and rebuilds
 * the menu.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.UiUtils;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.StatusChecks;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelPickItemsHandler;

import java.util.Hashtable;
import java.util.Map;

import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import views.LabelRenameView;

public class AndroidEditableLabelView extends AndroidLabelView
        implements LabelRenameView {

    /**
     * Set in onCreateOptionsMenu and null until then, which is why the multiselect helpers check
     * it.
     */
    private Menu optionsMenu = null;
    LabelsMenuProvider labelsMenuProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void applyLabelName(String name) {
        // An empty name from the rename dialog is ignored; otherwise the label keeps its id and
        // takes the new name.
        if(!name.isEmpty()){
            getFilteredAdapter().renameLabel(new Label(this.label.longValue(), name));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Two flags shape the menu: whether the source is in an allowed status, and whether backup
        // options are satisfied while a pending status holds; both go to LabelsMenuProvider with
        // the cover label.
        boolean available = StatusChecks.isAllowedStatus(source.getId(), false);
        boolean pendingStatus = ServiceProvider.createBackupOptions().isSatisfied() && StatusChecks.isPendingStatus(source.getId(), false);
        labelsMenuProvider = new LabelsMenuProvider(this,coverLabel,getFilteredAdapter(),available,pendingStatus);
        labelsMenuProvider.populateMenu(menu, coverLabel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_label_addto:
                launchPickItemsActivity(null, LabelPickItemsHandler.LaunchPickItemOption.ADD_TO);
                return true;

            case R.id.menu_label_remove_share:
                removeLabelShare();
                return true;

            case R.id.menu_label_play_montage:
                playMontage();
                return true;

            case R.id.menu_label_get_link:
                requestLabelLink();
                return true;

            case R.id.menu_label_rename:
                promptLabelNameAndRename(coverLabel);
                return true;

            case R.id.menu_label_manage_share_options:
            // Both share entries lead to the same share-options flow.
            case R.id.menu_label_share_with_options:
                shareWithOptions();
                return true;

            case R.id.menu_label_delete:
                deleteLabel();
                return true;

            case R.id.menu_label_share_to_tv:
                shareToTv();
                return true;

            case R.id.menu_label_view_members:
                openMembersScreen();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openMembersScreen() {
        // The label id is passed under EXTRA_LABEL_ID, and the members screen replaces this one.
        Map<String, Object> param = new Hashtable<String, Object>();
        param.put("EXTRA_LABEL_ID", this.label);
        Controller.getInstance().getConnectionProvider().replaceScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, param);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        hideMultiselectAction();
        return true;
    }

    public void playMontage() {
        getNavigator().trackEvent(Event.MOVIE_PLAY_WITHIN_ALBUM);
        getFilteredAdapter().onLabelToggled(new Label(this.label.longValue(), null), true);

    }

    @Override
    public void promptLabelNameAndRename(Label label) {
        MessageResolver messages = controller.getStorage();
        // Without a network the dialog is never shown.
        if (!hasNetwork()) {
            return;
        }

        // The confirm button passes the entered text to applyLabelName; the cancel button has no
        // handler.
        PlatformLocator.getDialogs().showInputDialog(
                (android.app.Activity) this,
                messages.getStringForSuffix("rename_label_dialog_title", source.getLabel()),
                label.getName(),
                false,
                messages.getString("dialog_rename"),
                this::applyLabelName,
                messages.getString("dialog_cancel"),
                null);

    }

    protected void shareToTv() {
        getFilteredAdapter().onLabelUpdated(new Label(this.label.longValue(), null),
                ServiceProvider.createShareToTvScreen(this));


    }

    protected void shareWithOptions() {
        getFilteredAdapter().onLabelShared(new Label(this.label.longValue(), null));
    }

    protected void requestLabelLink() {
        getFilteredAdapter().onLabelOpened(new Label(this.label.longValue(), null));
    }

    protected void removeLabelShare() {
        getFilteredAdapter().onLabelCreated(new Label(this.label.longValue(), null));
    }

    protected void deleteLabel() {
        getFilteredAdapter().onLabelRemoved(new Label(this.label.longValue(), coverLabel.getName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (optionsMenu != null) {
            hideMultiselectAction();
        }
        Intent i = getIntent();
        // A user-notification extra opens the members screen once: the extra is removed from the
        // intent first, so later resumes do not open it again.
        if (i.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE")) {
            String type = i.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE");
            if (type.equals("USER_NOTIFICATION_TYPE")) {
                Bundle extras = i.getExtras();
                extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
                i.replaceExtras(extras);
                openMembersScreen();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4: items picked to be added to this label
        if (resultCode==RESULT_OK && requestCode == 4) {
            Bundle extras = data.getExtras();
            // The picked item ids come back under AndroidPickItemsFromSource_itemIds.
            long[] itemIds = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
            addItemsToLabel(itemIds);
        }
        // The adapter receives every result, including request code 4 handled above.
        getFilteredAdapter().onActivityResult(requestCode,resultCode,data);
    }

    protected void addItemsToLabel(long[] itemIds) {
        // The ids are converted to a Vector, and the target label carries only its id.
        getFilteredAdapter().addItemsToLabel(UiUtils.toLongVector(itemIds),new Label(this.label.longValue(),null),false);
    }

    private void hideMultiselectAction() {
        setMultiselectAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    private void showMultiselectAction() {
        setMultiselectAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    private void setMultiselectAction(int action) {
        if (optionsMenu != null) {
            MenuItem multiselectMenu = optionsMenu.findItem(R.id.menuid_enter_multiselect);
            if (multiselectMenu != null) {
                multiselectMenu.setShowAsAction(action);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (optionsMenu != null) {
            // Sets the multiselect entry back to show-if-room, undoing the hide applied while this
            // screen was active.
            showMultiselectAction();
        }
    }

    @Override
    public void reloadOptionsMenu() {
        super.reloadOptionsMenu();
        // The cover label is fetched again before invalidating, so onCreateOptionsMenu builds its
        // entries from current label data.
        coverLabel = controller.getLabels().getLabelById(this.label);
        invalidateOptionsMenu();
    }

}
