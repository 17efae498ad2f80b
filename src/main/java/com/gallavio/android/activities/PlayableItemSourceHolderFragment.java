/*
 * Downloads and plays one item for source holder screens. downloadAndPlay checks connectivity,
 * refuses a second download of the same item, and otherwise lets SaveItemsHandler confirm and
 * download. On success, playAfterDownload dismisses progress and calls onPlay if auto-play was
 * requested. onPlay builds a one-item playback. It plays a local copy directly, passes a remote
 * one to the subclass's playWithPlayer, and returns false when the item has neither source.
 */
package com.gallavio.android.activities;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.ItemPlayer2;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.util.Logger;

import app.display.BaseScreen;
import app.plugins.SyncSource;

import java.util.Vector;

/**
 * The base class for source holder fragments of playable items.
 */
public abstract class PlayableItemSourceHolderFragment extends SourceHolderFragment {

    private static String getPlayLogMessage() {
        return "PLAY pressed";
    }

    private static String getCannotPlayMessage() {
        return "Cannot play the item";
    }

    @Override
    protected boolean isConnectedOrToast() {
        // Returns what isScreenVisible reports for this screen, passing the localized
        // no-connection text along.
        BaseScreen baseScreen = (BaseScreen) getActivity();
        return AppInitializer.fromContext(getActivity()).getMainConfig().isScreenVisible(baseScreen,
                AppInitializer.fromContext(getActivity()).getLocalization().getString("no_connection_toast"));
    }

    @Override
    protected boolean isZoomable() {
        return false;
    }

    /**
     * Hook for subclasses; called after each successful download, before any auto-play.
     */
    protected void dismissProgress() {
    }

    /**
     * Hook for subclasses; passed to the downloader as its failure callback.
     */
    protected void onDownloadFailed() {
    }

    /**
     * Delegates to downloadAndPlay(boolean, boolean, long) for the current item.
     */
    protected void retryDownload() {
        // Needs the item_id argument; a retry always passes true for both task and auto-play.
        downloadAndPlay(true, true, getArguments().getLong("item_id"));
    }

    protected void downloadAndPlay(boolean task, final boolean play, long itemKey) {
        if (this.isConnectedOrToast()) {

            // The downloader takes a list, which here always holds just this one key.
            final Vector items = new Vector();
            items.addElement(itemKey);

            final Controller controller = AppInitializer.fromContext(getActivity()).getController();
            final SaveItemsHandler downloadHandler = createDownloader(controller);

            // if there is a download in progress just notify the user
            if (controller.getEventBus().exists(itemKey, getRefreshablePlugin().getId())) {
                controller.getConnectionProvider().showMessage(controller.getStorage().getString("download_already_in_progress"));
            } else {
                // The lambda runs playAfterDownload only after a successful download, with the
                // play flag captured here.
                PlayableItemSourceHolderFragment fragment = this;
                downloadHandler.confirmAndDownload(items, task, (BaseScreen) getActivity(), this::onDownloadFailed, () -> fragment.playAfterDownload(play), false, false);
            }
        }
    }

    /**
     * Overridable so subclasses can supply a different SaveItemsHandler.
     */
    protected SaveItemsHandler createDownloader(Controller controller) {
        return new SaveItemsHandler(getRefreshablePlugin(), controller);
    }

    private void playAfterDownload(boolean auto) {
        dismissProgress();
        if (auto) {
            onPlay();
        }
    }

    /**
     * @return true if PLAY request was handled, false otherwise.
     */
    public boolean onPlay() {
        Logger.debugWith("PlayableItemSourceHolderFragment", PlayableItemSourceHolderFragment::getPlayLogMessage);

        // Stays true for a remote item, because playWithPlayer reports nothing back.
        boolean result = true;
        SyncSource ss = getRefreshablePlugin();

        ItemPlayer player = new ItemPlayer2(AppInitializer.fromContext(getActivity()).getController(),
                ss, -2);
        ItemLocation itemLocation =
                new ItemLocation(getArguments().getLong("item_id"), ss);
        Playback playback = new ItemLocationArrayPlayback(itemLocation);
        // Position 0 is the only entry in this one-element playback.
        playback.setPosition(playback.new Position(0));

        player.setPlayback(playback);

        // The local source is checked first, so an item with both sources plays from the device.
        if (itemLocation.getLocation().hasLocalSource()) {
            result = player.handleMessage((BaseScreen) this.getActivity());
        } else if (itemLocation.getLocation().hasRemoteSource()) {
            // A remote item always reaches playWithPlayer, whose connection and bandwidth saver
            // checks decide whether it streams.
            playWithPlayer(player, itemLocation);
        } else {
            Logger.errorWith("PlayableItemSourceHolderFragment", PlayableItemSourceHolderFragment::getCannotPlayMessage);
            result = false;
        }

        return result;
    }

    protected abstract void playWithPlayer(ItemPlayer player, ItemLocation itemLocation);
}
