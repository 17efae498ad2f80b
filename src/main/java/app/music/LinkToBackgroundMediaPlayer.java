/*
 * Lets a screen control music that plays in a bound background service, passing commands and
 * queries to the service's own item player and copying its status back without owning playback. A
 * play request with no service connected sets a flag and binds; onServiceConnected then
 * initializes the service's player with this playback, attaches to the message bus and starts
 * playback if the flag is set. While attached, bus messages update this object and the service,
 * and this object's own status posts are silenced. Leaving the screen unbinds and detaches, and
 * several methods fall back to the superclass without a service.
 */
package app.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.bus.MessageBus;
import app.bus.MessageHandler;
import app.display.BaseScreen;
import app.plugins.SyncSource;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

/**
 * ItemPlayer that allows the playback in a parallel service, while linking to it to receive the
 *   state without taking responsibility for it.
 */
public class LinkToBackgroundMediaPlayer extends FilterableItemPlayer implements MessageHandler {

    /**
     * Passed to the service whenever it initializes or prepares its player.
     */
    private final Controller controller;

    /**
     * Assigned in onServiceConnected and cleared on an unexpected disconnection. Unbinding and
     * detaching leave it set, so the null checks below only tell whether a connection was made.
     */
    private BackgroundMusicPlayerService backgroundService;

    /**
     * Activity captured by handlesMessage and later used for unbinding; null until a screen has
     * asked to play.
     */
    private Activity activity;

    /**
     * True between attachToService and detachFromService; while true, bus messages are applied,
     * local status posts are silenced and startPlaying goes to the service.
     */
    private boolean linked = false;

    /**
     * Set when play is requested before the service connects; onServiceConnected consumes it and
     * onScreenLeft cancels it.
     */
    private boolean playOnConnect = false;

    /**
     * Result of the last bindService call; unbindService only unbinds when it is true.
     */
    private boolean bound = false;

    /**
     * All we need to do here is initialize the fields
     * @param plugin current sync plugin
     */
    public LinkToBackgroundMediaPlayer(Controller controller, SyncSource plugin) {
        // Initial status -2, the same value set after an unexpected disconnection.
        super(plugin, -2, controller.getConfiguration());

        this.controller = controller;

        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getCreatedMessage);
    }

    /**
     * Returns true only when the service, its item player and that player's playback all exist and
     * isPlayable() holds; the skip methods then do nothing themselves. Otherwise the superclass
     * performs the skip locally.
     */
    private boolean delegateToBackground() {
        boolean required = backgroundService != null && backgroundService.getItemPlayer() != null && backgroundService.getItemPlayer().getPlayback() != null;
        if (!required) {
            Logger.info("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getNoBackgroundLinkMessage);
            return false;
        } else {
            if (isPlayable()) {
                Logger.info("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getNoOtherTracksMessage);
                return true;
            } else {
                return false;
            }
        }
    }

    private static String getAttachMessage() {
        return "attach";
    }

    private String getBindingMessage() {
        return "Binding to background player with playOnConnect=" + playOnConnect;
    }

    private static String getFallbackMessage() {
        return "No background player bound, using fallback status";
    }

    private static String getNoBackgroundLinkMessage() {
        return "Next/previous called, but no background player linked. Carrying on anyway";
    }

    private static String getNoOtherTracksMessage() {
        return "Next/previous called, but no other tracks can be played. Doing nothing";
    }

    private static String getCreatedMessage() {
        return "Created LinkToBackgroundMediaPlayer";
    }

    private static String getNextMessage() {
        return "next";
    }

    private static String getPauseMessage() {
        return "pause";
    }

    private static String getLaunchingMessage() {
        return "Launching playback on bound background player";
    }

    private static String getSetupRetryMessage() {
        return "Background player not properly initialized, setting it up and trying again";
    }

    private static String getPlayMessage() {
        return "play";
    }

    private static String getScreenClosedMessage() {
        return "Screen has been closed, cancelling start of playback";
    }

    private static String getMustBindMessage() {
        return "No background player bound, must bind to it";
    }

    private static String getPreviousMessage() {
        return "previous";
    }

    private static String getQuitMessage() {
        return "quit";
    }

    private static String getNoScreenMessage() {
        return "No screen specified at quitting";
    }

    private static String getStatusChangeMessage(ItemPlayer.ItemPlayerStatusChangeMessage msg) {
        return "Received ItemPlayerStatusChangeMessage, status: " + msg.getNewStatus();
    }

    private static String getSeekMessage(Playback.Position position) {
        return "seek " + position;
    }

    private static String getSilencedMessage(ItemPlayer.ItemPlayerStatusChangeMessage msg) {
        return "Silenced message " + msg;
    }

    private static String getUnbindingMessage() {
        return "Unbinding from background player";
    }

    private static String getUnbindErrorMessage() {
        return "Error while unbinding, stopping the music at least";
    }

    /**
     * Android throws IllegalArgumentException for a connection it does not know; the service's
     * playback is then paused instead, and bound keeps its value.
     */
    private void unbindService(Context context) {
        try {
            Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getUnbindingMessage);
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
        } catch (IllegalArgumentException e) {
            Logger.errorWithCause("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getUnbindErrorMessage, e);
            if (backgroundService != null) {
                backgroundService.pausePlayback();
            }
        }
    }

    private boolean bindToBackground(Context context) {
        Logger.traceWith("LinkToBackgroundMediaPlayer", this::getBindingMessage);
        // Starting the service as well as binding keeps it running after unbinding, so playback
        // can outlive the screen.
        context.startService(new Intent(context, BackgroundMusicPlayerService.class));
        // Records only whether the bind request was accepted; the connection itself arrives later
        // in serviceConnection.
        bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class),
                                    serviceConnection, Context.BIND_IMPORTANT);
        return bound;
    }

    @Override
    public void skipToNext() {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getNextMessage);
        if (!delegateToBackground()) {
            super.skipToNext();
        }
    }

    @Override
    public boolean pause() {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getPauseMessage);
        boolean ret = false;
        // Without a connected service nothing is paused and false is returned; otherwise audio
        // focus is given up before pausing.
        if (backgroundService != null) {
            backgroundService.abandonAudioFocus();
            ret = backgroundService.pausePlayback();
        }
        return ret;
    }

    @Override
    public boolean handleMessage(BaseScreen screen) {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getPlayMessage);

        // A null screen means the screen has gone, so nothing is bound or started.
        if (screen == null) {
            Logger.info("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getScreenClosedMessage);
            return false;
        }

        if (backgroundService == null) {
            Logger.debugWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getMustBindMessage);
            // Not connected yet: the request is remembered and a bind started, and playback begins
            // in onServiceConnected. The result says only whether binding was accepted.
            playOnConnect = true;

            return handlesMessage(screen);
        } else {
            // If already connected, launch the playback anyway if asked to
            Logger.debugWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getLaunchingMessage);
            try {
                // If the service rejects the playback, its player is reinitialized with this
                // controller, plugin and playback before starting.
                backgroundService.setPlayback(playback);
            } catch (Exception e) {
                Logger.errorWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getSetupRetryMessage);
                backgroundService.initPlayer(controller, refreshablePlugin, playback);
            }
            return backgroundService.startPlayback();
        }
    }

    @Override
    protected boolean canKeepPlayback() {
        return true;
    }

    @Override
    public void startPlaying() {
        // While linked, the service prepares using this object's playback.
        if (linked) {
            backgroundService.prepareToPlay(controller, refreshablePlugin, playback);
        } else {
            super.startPlaying();
        }
    }

    @Override
    public void skipToPrevious() {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getPreviousMessage);
        if (!delegateToBackground()) {
            super.skipToPrevious();
        }
    }

    @Override
    public void onScreenLeft(OpenItemScreen screen) {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getQuitMessage);

        if (screen == null) {
            Logger.info("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getNoScreenMessage);
            return;
        }

        // Cleared first so a connection arriving after the screen is left does not start playback.
        playOnConnect = false;
        // Either flag means a link may exist, so both unbinding and detaching are attempted.
        if (bound || backgroundService != null) {
            unbindService(activity);
            detachFromService();
        }
    }

    @Override
    public void release() {
        // Stops the service's player; nothing is held locally to release.
        if (backgroundService != null) {
            backgroundService.stopPlayer();
        }
    }

    @Override
    public void seekTo(Playback.Position position, int duration) {
        Logger.traceWith("LinkToBackgroundMediaPlayer", () -> getSeekMessage(position));

        // Needs the service's item player; otherwise the superclass seeks locally.
        if (backgroundService != null && backgroundService.getItemPlayer() != null) {
            backgroundService.switchPlayback(position);
        } else {
            super.seekTo(position, duration);
        }
    }

    @Override
    public void onTrackChanged(int index) {
    	// Requires a connected service, since backgroundService is dereferenced without a null
    	// check, as in getCurrentPosition, getBufferedPosition and getDuration below.
    	backgroundService.getItemPlayer().onTrackChanged(index);
    }

    /**
     * Silence status messages while linked to the background service.
     */
    @Override
    protected void postStatusChange(ItemPlayer.ItemPlayerStatusChangeMessage msg) {
        // The service's status reaches this object through receiveMessage instead.
        if (linked) {
            Logger.debugWith("LinkToBackgroundMediaPlayer", () -> getSilencedMessage(msg));
        } else {
            super.postStatusChange(msg);
        }
    }

    @Override
    public void setStatusListener(BaseQueryResultProvider statusListener) {
        // Kept locally too, so onServiceConnected can forward a listener that was set before the
        // service connected.
        this.statusListener = statusListener;
        if (backgroundService != null) {
            backgroundService.setQueryResultProvider(statusListener);
        }
    }

    /**
     * Service connected
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private static String connectedMessage() {
            return "Background service connected";
        }

        private static String alreadyPlayingMessage() {
            return "Just connected to the background service and it is playing";
        }

        private static String setupNeededMessage() {
            return "The background service is not playing and needs to be set up";
        }

        private static String notInitializedMessage() {
            return "Background player not properly initialized";
        }

        private static String disconnectMessage() {
            return "Unexpected disconnection";
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debugWith("LinkToBackgroundMediaPlayer", () -> connectedMessage());
            // The cast relies on the service handing out its LocalBinder, which only works for a
            // service in the same process.
            backgroundService = ((BackgroundMusicPlayerService.LocalBinder) iBinder).getService();

            // State 2 on connect leaves the service as it is and does not attach, so linked stays
            // false and bus messages are ignored.
            if (backgroundService.getPlayerState() == 2) {
                Logger.debugWith("LinkToBackgroundMediaPlayer", () -> alreadyPlayingMessage());
            } else {
                Logger.debugWith("LinkToBackgroundMediaPlayer", () -> setupNeededMessage());
                try {
                    // Any exception during setup unbinds and detaches; if it occurs before the
                    // flag is cleared, playOnConnect stays set.
                    backgroundService.initPlayer(controller, refreshablePlugin, playback);
                    if(statusListener != null) {
                    	backgroundService.setQueryResultProvider(statusListener);
                    }
                    // Attaches before startPlayback so the bus handlers are registered by the time
                    // the service starts.
                    attachToService();
                    if (playOnConnect) {
                        backgroundService.startPlayback();
                        playOnConnect = false;
                    }
                } catch (Exception e) {
                    Logger.errorWith("LinkToBackgroundMediaPlayer", () -> notInitializedMessage());
                    unbindService(activity);
                    detachFromService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.errorWith("LinkToBackgroundMediaPlayer", () -> disconnectMessage());
            // Detaches while the reference is still set, so the service's last state is copied,
            // then clears it and sets status -2.
            detachFromService();
            backgroundService = null;

            setStatusOnly(-2);
        }
    };

    public void attachToService() {
        // Status is copied before linking so it is current before bus updates arrive.
        setStatusOnly(backgroundService.getPlayerState());
        linked = true;
        MessageBus.getInstance().addHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        MessageBus.getInstance().addHandler(ItemPlayer.ItemPlayerPlaybackChanged.class, this);
    }

    public void detachFromService() {
        // Removes both handlers, copies the service's state if a service is known, and clears
        // linked; the service reference itself is kept.
        MessageBus.getInstance().removeHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        MessageBus.getInstance().removeHandler(ItemPlayer.ItemPlayerPlaybackChanged.class, this);
        if (backgroundService != null) {
            setStatusOnly(backgroundService.getPlayerState());
        }
        linked = false;
    }

    @Override
    public boolean handlesMessage(BaseScreen screen) {
        Logger.traceWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getAttachMessage);

        // Captures the activity later used for unbinding, then binds with it.
        activity = screen.getUiScreen();
        return bindToBackground(activity);
    }

    @Override
    public int getCurrentPosition() {
        return backgroundService.getItemPlayer().getCurrentPosition();
    }

    @Override
    public int getBufferedPosition() {
        return backgroundService.getItemPlayer().getBufferedPosition();
    }

    @Override
    public int getDuration() {
        return backgroundService.getItemPlayer().getDuration();
    }

    @Override
    protected Playback.PlaybackMode getPlaybackMode() {
        // UNDEFINED when no service item player exists.
        if (backgroundService != null && backgroundService.getItemPlayer() != null) {
            return backgroundService.getItemPlayer().getPlayback().getMode();
        } else {
            return Playback.PlaybackMode.UNDEFINED;
        }
    }

    @Override
    public int getStatus() {
        // When connected, the service's state is returned instead of the local status.
        if (backgroundService != null) {
            return backgroundService.getPlayerState();
        } else {
            Logger.debugWith("LinkToBackgroundMediaPlayer", LinkToBackgroundMediaPlayer::getFallbackMessage);
            return super.getStatus();
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Messages are ignored unless linked.
        if (linked) {
            if(message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {

                ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage)message;

                if (Logger.isLoggable(2)) {
                    Logger.debugWith("LinkToBackgroundMediaPlayer", () -> getStatusChangeMessage(msg));
                }
                // Only status changes for the same plugin are copied; a new status of 0 also stops
                // the service's foreground notification.
                if (refreshablePlugin.equals(msg.getRefreshablePlugin())) {
                    setStatusOnly(msg.getNewStatus());
                    if (msg.getNewStatus()==0) {
                        backgroundService.stopForegroundNotification();
                    }
                }
            } else if (message instanceof ItemPlayer.ItemPlayerPlaybackChanged) {
                ItemPlayer.ItemPlayerPlaybackChanged playbackMessage = (ItemPlayer.ItemPlayerPlaybackChanged)message;
                // Keeps the service's playback in step with playback changes announced on the bus.
                backgroundService.setPlayback(playbackMessage.getPlayback());
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
