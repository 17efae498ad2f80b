/*
 * Plays the current item of a filterable playlist by handing it to another app. playItem resets
 * the position and checks canPlay; startPlayback then turns the item's location into a Uri and
 * fires an ACTION_VIEW intent. Paths with a lowercase scheme go through buildContentUri, which on
 * API 24 and later swaps file URLs for FileProvider content Uris; bare paths become file Uris. Any
 * failure to launch runs the caller's onFailure, and handleMessage passes one that shows a
 * no-player dialog worded for remote or local items.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.File;

import app.localization.MessageResolver;

import app.plugins.SyncSource;

import app.dialog.PlatformEnvironment;
import app.dialog.PlatformLocator;

import app.display.BaseScreen;
import app.display.ScreenNavigator;

public class ItemPlayer2 extends FilterableItemPlayer {

    protected MessageResolver localizer;
    protected ScreenNavigator screenManager;

    public ItemPlayer2(Controller controller, SyncSource refreshablePlugin, int source) {
        super(refreshablePlugin, source, controller.getConfiguration());
        this.localizer = controller.getStorage();
        this.screenManager = controller.getConnectionProvider();
    }

    private static String buildFailureMessage(final String itemPath) {
        return "Failed to build item Uri from path: " + itemPath;
    }

    private static Uri buildContentUri(Context context, final String itemPath) {
        Uri contentUri = Uri.parse(itemPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && URLUtil.isFileUrl(itemPath)) {
            try {
                contentUri = FileProvider.getUriForFile(context, PlatformEnvironment.getFileProviderAuthority(), new File(contentUri.getPath()));
            } catch (Exception e) {
                Logger.errorWithCause(
                        "AndroidItemPlayer",
                        () -> buildFailureMessage(itemPath),
                        e);
            }
        }
        return contentUri;
    }

    private void showNoPlayerDialog(BaseScreen screen) {
        String temp;
        // Any location starting with http, including https, counts as remote. Both strings are
        // requested with a count of 1.
        if (playback.getCurrentItem().getLocation().getLocation().startsWith("http")) {
            temp = localizer.getQuantityStringWithSuffix(
                    "open_item_no_player_remote",
                    refreshablePlugin.getSuffix(), 1);
        } else {
            temp = localizer.getQuantityStringWithSuffix(
                    "open_item_no_player_local",
                    refreshablePlugin.getSuffix(), 1);
        }
        PlatformLocator.getDialogs().showMessage(screen.getUiScreen(), temp);
    }

    public ScreenNavigator getScreenManager() {
        return screenManager;
    }

    @Override
    public boolean handleMessage(BaseScreen screen) {
        // Without a screen there is nothing to launch from or to show the dialog on, so it logs
        // and returns false.
        if (screen == null) {
            Logger.errorWith(
                    "AndroidItemPlayer",
                    "No screen, no play");
            return false;
        }
        return playItem(screen.getUiScreen(), () -> showNoPlayerDialog(screen));
    }

    protected static Uri toPlayableUri(String path, String mimeType, Context context) {
        if (Logger.isLoggable(Logger.INFO)) {
            Logger.info(
                    "AndroidItemPlayer",
                    "Playing " + mimeType);
        }

        if (path.matches("[a-z]+:.*")) {
            // The item seems to have a scheme
            return buildContentUri(context, path);
        } else {
            // Just build the file Uri
            return Uri.fromFile(new File(path));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pause() {
        setStatusOnly(-2);
        return false;
    }

    /**
     * Play the current item.
     * @param context the context
     */
    public boolean playItem(Context context, Runnable onFailure) {
        // A non-empty position is reset to Position(0) before launching.
        if (!playback.getPosition().isEmptyPosition()) {
            playback.setPosition(playback.new Position(0));
        }
        // When canPlay returns true for the current state, the item is not launched. onFailure
        // runs, the player is paused, its status is set to 0, and false is returned.
        if (canPlay(getCurrentState())) {
            Logger.errorWith(
                    "AndroidItemPlayer",
                    "This item cannot be played according to the current configuration");
            if (onFailure != null) {
                onFailure.run();
            }
            pause();
            setStatusOnly(0);
            return false;
        }

        ItemLocation i = playback.getCurrentItem();
        return startPlayback(
                i.getLocation().getLocation(),
                i.getLocation().getMimeType(),
                context,
                onFailure,
                i.getLocation().hasLocalSource(),
                i.getMetadata());
    }

    protected boolean startPlayback(
            final String itemPath,
            final String mimeType,
            final Context context,
            final Runnable onFailure,
            boolean isLocal,
            final Record metadata) {

        Uri uri = toPlayableUri(itemPath, mimeType, context);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // When the mime type is blank, no type is set, so the system resolves the handler from the
        // Uri alone.
        if (StringUtil.isNotBlank(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }

        // Grants the receiving app read access to a content Uri. setFlags replaces any flags
        // already on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no installed app handles the intent, startActivity throws
        // ActivityNotFoundException. Every Throwable is caught, logged when ERROR is loggable, and
        // turned into a run of onFailure plus a return of false.
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            if (Logger.isLoggable(Logger.ERROR)) {
                Logger.errorWithCause(
                        "AndroidItemPlayer",
                        "Not able to play item",
                        t);
            }
            if (onFailure != null) {
                onFailure.run();
            }
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
    }
}
