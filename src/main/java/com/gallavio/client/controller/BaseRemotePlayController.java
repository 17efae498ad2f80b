/*
 * Starts, pauses or redirects playback of the current item when onCompleted fires. togglePlayback
 * pauses an active player; otherwise playRemote picks a path. An item with a local source goes
 * straight to the player. An item with a remote source is blocked while SpaceSaverGate is active.
 * If it passes the screen visibility check, it is either played remotely or saved offline when its
 * format is unsupported. The playRequested flag is shared between the pause path and the
 * background thread of startRemotePlayback, so a pause issued while the item is still opening
 * stops the player from opening it afterwards.
 */
package com.gallavio.client.controller;

import com.gallavio.util.Logger;

abstract public class BaseRemotePlayController extends OpenItemScreenController {

    private static final String TAG_LOG = "OpenItemWithRemoteVersionScreenController";

    /**
     * True only between startRemotePlayback and the end of its background thread, unless a pause
     * clears it first; the thread hands the item to the player only while it is still true.
     */
    protected Boolean playRequested;

    public BaseRemotePlayController() {
        playRequested = Boolean.FALSE;
    }

    private String playingMessage() {
        return "Playing " + getCurrentItem().getLocation().toString();
    }

    private String cannotOpenFileMessage() {
        return "Cannot open file " + getCurrentItem().getLocation().getLocation();
    }

    private static String cannotPlayMessage() {
        return "This item cannot be played";
    }

    /**
     * Toggles the playback depending on its current status:
     * if it is playing the playback is paused,
     * otherwise the playback starts.
     *
     * @return whether the playback was toggled
     */
    private boolean togglePlayback() {

        Logger.debugWith(TAG_LOG, BaseRemotePlayController::playOrPauseMessage);

        // Clearing the flag together with the pause makes a remote open still in progress skip its
        // handleMessage call; the pause path always reports success.
        if (itemPlayer.isActive()) {
            synchronized (playRequested) {
                playRequested = Boolean.FALSE;
                itemPlayer.pause();
            }
            return true;
        } else {
            return playRemote();
        }
    }

    private static String playOrPauseMessage() {
        return "PLAY or PAUSE";
    }

    @Override
    public void onCompleted() {
        // A false result here means playRemote found no playable path, for example when the space
        // saver gate is active or the item has no source.
        if (!togglePlayback()) {
            Logger.errorWith(TAG_LOG, BaseRemotePlayController::cannotPlayMessage);
        }
    }

    /**
     * Returns the player's handleMessage result for a local source, true for a remote source once
     * the visibility check passes (whichever of the two playback paths runs), and false in every
     * other case.
     */
    public boolean playRemote() {
        Logger.debugWith(TAG_LOG, this::playingMessage);

        boolean result = false;
        if (getCurrentItem().getLocation().hasLocalSource()) {
            result = itemPlayer.handleMessage(screen);
            itemPlayer.setStatusListener(getLabelManager());
        } else if (getCurrentItem().getLocation().hasRemoteSource() == true) {

            // While the gate is active only a message is shown and the result stays false.
            if(SpaceSaverGate.isActive()) {
                String message = localizer.getString("no_roaming_toast");
                dialogManager.showMessage(message);
            } else if(dialogManager.isScreenVisible(screen, localizer.getString("no_connection_toast"))) {
                if (isFormatSupported()) {
                    startRemotePlayback();
                } else {
                    playLocally();
                }
                result = true;
            } else {
                resumeScreen();
            }

        } else {
            Logger.errorWith(TAG_LOG, this::cannotOpenFileMessage);
        }

        return result;
    }

    protected void playLocally() {
        saveItemOffline(true, true);
    }

    protected void startRemotePlayback() {
        Logger.debugWith(TAG_LOG, BaseRemotePlayController::startingRemotePlayMessage);
        // The flag is raised inside the same lock the background thread and the pause path use, so
        // a pause arriving before the thread checks it is seen.
        synchronized (playRequested) {
            itemPlayer.startPlaying();
            playRequested = true;
        }

        new Thread() {
            @Override
            public void run() {
                // opening the item may block, so it runs in its own thread
                getCurrentItem().refreshUrls();

                synchronized (playRequested) {
                    // When a pause already cleared the flag, the refreshed item is not opened.
                    if(playRequested) {
                        itemPlayer.setStatusListener(getLabelManager());
                        itemPlayer.handleMessage(screen);
                    } else {
                        // the playback was stopped before the item was opened
                        Logger.info(TAG_LOG, BaseRemotePlayController::interruptedMessage);
                    }

                    // Reset in both branches, so a later startRemotePlayback always begins from a
                    // cleared state.
                    playRequested = Boolean.FALSE;
                }
            }
        }.start();
    }

    private static String interruptedMessage() {
        return "Playback was interrupted before starting";
    }

    private static String startingRemotePlayMessage() {
        return "Starting remote play";
    }
}
