/*
 * Activity that shows one dialog asking how tracks of a fixed source should be played, and stores
 * the answer as the playback mode of that source's item player. Yes selects LOCAL_AND_REMOTE,
 * while cancel or back selects UNDEFINED. An extra no answer, offered only when some item is
 * marked primary, selects LOCAL_ONLY and registers the source for the open-item screen. Each
 * dialog answer then finishes the activity.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.BaseSource;

import app.display.ScreenNavigator;

import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;

import app.localization.MessageResolver;

/**
 * Asks the user how a track should be played.
 */
public class TrackPlaybackQuestion extends ScreenBasicFragmentActivity {

    private BaseSource source;
    private ItemPlayer itemPlayer;
    private ScreenNavigator navigator;

    private void chooseUndefinedPlayback() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.UNDEFINED);
        finish();
    }

    private void chooseLocalOnlyPlayback() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.LOCAL_ONLY);
        // The mode is set before the open-item listener is registered, and the activity finishes
        // only after both.
        openItemIfPlayable();
        finish();
    }

    private void openItemIfPlayable() {
        ItemPlayer player = source.getItemPlayer();
        // The listener is registered only when the source's player and its playback both exist.
        if (player != null && player.getPlayback() != null) {
            navigator.registerScreenListener(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, source);
        }
    }

    private void chooseLocalAndRemotePlayback() {
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
        finish();
    }

    @NonNull
    private DialogHelper.DialogSpec createWarningDialogConfig(MessageResolver messages) {
        DialogHelper.DialogSpec spec = new DialogHelper.DialogSpec();
        spec.title = messages.getString("dialog_streaming_warning_title");
        spec.message = messages.getString("dialog_streaming_warning_question");
        spec.positiveText = messages.getString("dialog_streaming_warning_answer_yes");
        spec.positiveAction = this::chooseLocalAndRemotePlayback;
        spec.negativeText = messages.getString("dialog_streaming_warning_answer_cancel");
        spec.negativeAction = this::chooseUndefinedPlayback;
        spec.cancelable = false;
        return spec;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The mode is reset to UNDEFINED after the default back handling, the same as the cancel
        // answer.
        itemPlayer.getPlayback().setMode(Playback.PlaybackMode.UNDEFINED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer initializer = AppInitializer.fromContext(this);
        navigator = initializer.getMainConfig();
        // Source ID 512 is looked up directly, and itemPlayer and its playback are then used
        // without null checks, so this screen needs a source that has a player.
        source = initializer.getSourceManager().getSyncSourceById(512);
        itemPlayer = source.getItemPlayer();

        Playback playback = itemPlayer.getPlayback();

        MessageResolver messages = Controller.getInstance().getStorage();

        DialogHelper.DialogSpec spec = createWarningDialogConfig(messages);

        boolean anyItemMarkedPrimary = playback.anyItemMarkedPrimary();
        // Without a primary item the dialog has only yes and cancel; otherwise the neutral no
        // answer is added before the same spec is shown.
        if (anyItemMarkedPrimary == false) {
            PlatformLocator.getDialogs().showDialog(this, spec);
        } else {
            spec.neutralText = messages.getString("dialog_streaming_warning_answer_no");
            spec.neutralAction = this::chooseLocalOnlyPlayback;

            PlatformLocator.getDialogs().showDialog(this, spec);
        }
    }
}
