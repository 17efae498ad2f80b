/*
 * Adds picture editing to the single-item source holder screen. Tapping the edit item checks the
 * record's origin and mime type and refuses HEIC. It then either opens the editor on a local copy
 * or first downloads the item through saveItemsWithCallbacks, showing a cancellable progress
 * dialog whose id and cancel flag live in fields. The editor's result returns through
 * onActivityResult and is applied to the record with a LabelActionController. The bottom menu
 * shows the edit item only while the user feature is active, following its status stream until
 * onDestroy disposes the subscriptions.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.LocaleContextWrapper;
import com.gallavio.client.controller.CastPlaybackItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FaceDetectionShareController;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;
import app.display.ScreenNavigator;

import editor.PictureEditor;

import analytics.AnalyticsManager;

import app.factory.ServiceProvider;

import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.HashMap;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class PictureSourceHolderFragment extends SourceHolderFragment {

    /**
     * Holds the edit-visibility subscriptions; once onDestroy disposes it, anything added later is
     * disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by the progress dialog's cancel callback, cleared when a new preparation starts, and
     * checked in onEditPrepared.
     */
    private boolean editCancelled = false;
    /**
     * -1 means no dialog is showing; otherwise it is the id returned by showSimpleDialog, which is
     * needed to dismiss that dialog.
     */
    private int progressDialogId = -1;

    /**
     * Consulted only when MimeTypeMap has no type for an extension; keys are lower case. The value
     * is the bare string heic, which is enough to match onEditClicked's contains check.
     */
    private static final HashMap<String, String> extensionToMime = new HashMap<String, String>() {{
        put("heic", "heic");
    }};

    @NonNull
    private Context getLocalizedContext(@NonNull Context context) {
        return LocaleContextWrapper.wrapWithLocale(context);
    }

    private String getMimeTypeFromPath(String path) {
        if (path != null) {
            // With no dot, lastIndexOf gives -1, so the whole path becomes the extension; for
            // IMG_1.HEIC the extension is HEIC, looked up as heic.
            String extension = path.substring(path.lastIndexOf(".") + 1);
            if (!StringUtil.isNullOrEmpty(extension)) {
                // Platform types win, so jpg gives image/jpeg; otherwise the fallback map answers,
                // or null for an unknown extension. A path ending in a dot has an empty extension
                // and returns null.
                if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) != null) {
                    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                } else {
                    return extensionToMime.get(extension.toLowerCase());
                }
            }
        }
        return null;
    }

    private void onEditClicked() {
        // Check if we can edit the picture
        Table table = getRefreshablePlugin().getTable();
        Record rec = MediaMetadataUtils.findItemByKey(getItemId(), table);
        // Records failing isOmhOrigin get a localized message and no edit.
        if (!MediaMetadataUtils.isOmhOrigin(rec)) {
            String msg = Controller.getInstance().getStorage().getString("picture_edit_unable_to_edit_message");
            Controller.getInstance().getConnectionProvider().showMessage(msg);
        } else {
            // The stored mime column wins; the item name's extension is used only when that column
            // is null.
            String mime = MediaMetadataUtils.getStringColumn("mime", rec);
            if (mime == null) {
                mime = getMimeTypeFromPath(MediaMetadataUtils.getItemName(rec));
            }
            // Any mime containing heic, such as image/heic or the fallback value heic, is refused
            // with a toast, and the tip stays unmarked.
            if (mime != null && mime.contains("heic")) {
                showUnsupportedFormatError();
            } else {
                // check if the original is stored on device
                if (!MediaMetadataUtils.hasLocalPath(rec)) {
                    // Without a local copy the item is downloaded first, and the editor opens from
                    // onEditPrepared.
                    startEditFlow();
                } else {
                    launchEditor();
                }
                //mark tip as shown
                tipsController.markTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_EDIT);
            }
        }
    }

    private void launchEditor() {
        Table table = getRefreshablePlugin().getTable();
        Record rec = MediaMetadataUtils.findItemByKey(getItemId(), table);
        // First, try to get the item path...
        String path = rec.getString(rec.getColumnIndex("item_path"));
        if (StringUtil.isNullOrEmpty(path)) {
            // Try with the uri...
            path = rec.getString(rec.getColumnIndex("item_uri"));
        } else if (path.startsWith("/")) {
            // We need to add file://
            path = "file://" + path;
        }
        // When both columns are empty, the user gets the same message as for a non-editable
        // origin.
        if (StringUtil.isNullOrEmpty(path)) {
            String msg = Controller.getInstance().getStorage().getString("picture_edit_unable_to_edit_message");
            Controller.getInstance().getConnectionProvider().showMessage(msg);
        } else {
            String finalPath = path;
            Logger.debugWith("PictureSourceHolderFragment", () -> getEditingLogMessage(finalPath));

            Uri uri = Uri.parse(path);
            Context context = getContext();
            // A detached fragment has no context; the editor then does not open and no screen is
            // tracked.
            if (context != null) {
                logEditorOpened();
                PictureEditor.openEditor(uri, this, getLocalizedContext(context));
            }
        }
    }

    private void startEditFlow() {
        // Hands the inherited save flow two callbacks: onEditDownloadStarted shows the progress
        // dialog, and onEditPrepared dismisses it and opens the editor.
        saveItemsWithCallbacks(this::onEditDownloadStarted, this::onEditPrepared, true, true);
    }

    private void dismissEditProgress() {
        // With no dialog showing this only resets the id, so repeated calls change nothing.
        if (progressDialogId != -1) {
            Controller.getInstance().getConnectionProvider().dismissProgressDialog((BaseScreen) getActivity(), progressDialogId);
        }
        progressDialogId = -1;
    }

    private static String getEditingLogMessage(String path) {
        return "Editing picture with path: " + path;
    }

    private void onEditPreparationCancelled() {
        editCancelled = true;
    }

    private void onEditPrepared() {
        // The dialog is dismissed even after a cancel; the editor opens only when no cancel was
        // recorded.
        dismissEditProgress();
        if (!editCancelled) {
            launchEditor();
        }
    }

    private void onEditDownloadStarted() {
        // The dialog is shown before the flag is reset, so a cancel tapped afterwards still sets
        // editCancelled, and onEditPrepared honours it.
        showPreparingProgress();
        prepareEditing();
    }

    /**
     * A new preparation starts uncancelled, so a cancel of an earlier one does not skip this editor.
     */
    private void prepareEditing() {
        editCancelled = false;
    }

    private void logEditorOpened() {
        AnalyticsManager.monitor.trackActivity(getContainerActivity(), ActivityName.EditPictureScreen, null);
    }

    private void showPreparingProgress() {
        ScreenNavigator screenNavigator = Controller.getInstance().getConnectionProvider();
        String message = Controller.getInstance().getStorage().getString("picture_editing_preparing");
        // The returned id is stored so dismissEditProgress can close this dialog; cancelling it
        // calls onEditPreparationCancelled.
        progressDialogId = screenNavigator.showSimpleDialog((BaseScreen) getActivity(), message,
                this::onEditPreparationCancelled);
    }

    private void showUnsupportedFormatError() {
        Toast.makeText(getContext(), getLocalization()
                .getString("editor_unsupported_format_error"), Toast.LENGTH_LONG).show();
    }

    @Override
    public FaceDetectionShareController getSourceHolderFragmentController() {
        // Built once on first request and reused afterwards, so the item id is fixed at creation
        // time.
        if (fragmentController == null) {
            fragmentController =
                    new CastPlaybackItem(getActivity(), this, getRefreshablePlugin(), getItemId());
        }
        return fragmentController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 4 with RESULT_OK is applied here; every result, these included, still
        // goes to super.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                LabelActionController actions =
                        new LabelActionController(getController(), getRefreshablePlugin(), (BaseScreen) getContainerUiScreen());
                Table table = getRefreshablePlugin().getTable();
                Record rec = MediaMetadataUtils.findItemByKey(getItemId(), table);
                // The record is looked up again by item id, so the edit result applies to the
                // current table row.
                PictureEditor.applyEditResult(data, getContext(),
                        getLabelId(),
                        actions,
                        rec,
                        getRefreshablePlugin());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateBottomOptionsMenu(Menu menu, MenuInflater inflater) {
        // The family screen skips the picture menu; the favourite and edit lookups below run
        // before the family menu is inflated, so they see only the items already in the menu.
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_picture, menu);
        }
        MenuItem favoriteMenuItem = menu.findItem(R.id.menuid_fragment_mark_favorite);
        if (favoriteMenuItem != null) {
            optionsMenu = menu;
            bottomFavoriteMenu = true;
        }
        MenuItem itemEdit = menu.findItem(R.id.menuid_fragment_edit);
        if (itemEdit != null) {
            // Visibility starts from the current feature state and then follows statusStream on
            // the main thread; each call adds one more subscription to disposables.
            itemEdit.setVisible(ServiceProvider.createUserFeatureQuery().isFeatureActive());
            disposables.add(
                    ServiceProvider.createUserFeatureQuery().statusStream()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(itemEdit::setVisible, RxUtils.logError)
            );
        }

        if (isFamily()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isFamily()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_picture, menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the edit item is handled here; every other item goes to SourceHolderFragment.
        if (item.getItemId() == R.id.menuid_fragment_edit) {
            onEditClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
