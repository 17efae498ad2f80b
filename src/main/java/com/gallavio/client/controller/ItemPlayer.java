package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

import app.bus.MessageBus;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.plugins.SyncSource;

/**
 * Base class for item players.
 * It contains the basic playback and status management.
 */
public abstract class ItemPlayer {

    private static final String TAG_LOG = "ItemPlayer";

    protected BaseQueryResultProvider statusListener;

    /**
     * 1 and 2 are the active values and 0 is the broken one; seekTo also handles -1 and -2.
     */
    private int status;

    protected Playback playback;

    protected SyncSource refreshablePlugin;

    private final Configuration configuration;

    /**
     * Starts playing the current item in the refreshablePlugin
     */
    public void startPlaying(){
        // Only records status 1 with direction 0 and posts the change; subclasses do the actual
        // playback.
        setStatusOnly(1);
    }

    /**
     * Stops the playback of the current item in the refreshablePlugin
     */
    public abstract boolean pause();

    public abstract boolean handleMessage(BaseScreen baseScreen);

    public boolean handlesMessage(BaseScreen baseScreen) {
        return false;
    }

    public void seekToIndex(int index) {
        seekTo(playback.new Position(index), index);
    }

    /**
     * Starts playing the next in the playlist with the refreshablePlugin
     */
     public void skipToNext() {
        seekRelative(1);
    }

    /**
     * Starts playing the previous in the playlist with the refreshablePlugin
     */
    public void skipToPrevious() {
        seekRelative(-1);
    }

    /**
     * Actions to be performed when the screen is left
     */
    public void onScreenLeft(OpenItemScreen openItemScreen) {
        // pause() is called only in status 1 or 2.
        if (isActive()) {
            pause();
        }
        // Once playback is dropped, getCurrentState returns ItemLocation.EMPTY.
        if (!canKeepPlayback()) {
            this.playback = null;
        }
    }

    protected boolean canKeepPlayback() {
        return false;
    }

    /**
     * Moves the position by the given offset, wrapping around the playlist.
     */
    protected Playback.Position advancePosition(Playback.Position position, int offset) {
        // Returned unchanged for an empty position or an empty playlist, which also avoids a
        // modulo by zero.
        if (position.isEmptyPosition() || playback.size() == 0) {
            return position;
        } else {
            // Java's % keeps the sign of the left operand, so negatives are shifted up. With size
            // 5: 0 - 1 gives -1, then 4; 4 + 1 gives 0; 0 - 7 gives -2, then 3.
            int next = (position.getIndex() + offset) % playback.size();
            if (next < 0) {
                next += playback.size();
            }
            return playback.new Position(next);
        }
    }

    /**
     * Return the EMPTY ItemLocation when no playback is set.
     *
     * @return the currently playing ItemLocation
     */
    public ItemLocation getCurrentState() {
        if (getPlayback() == null) {
            return ItemLocation.EMPTY;
        }
        return getPlayback().getCurrentItem();
    }

    /**
     * Default implementation returns 0.
     *
     * @return current playback position
     */
    public int getCurrentPosition() {
        return 0;
    }

    /**
     * Default implementation returns 0.
     *
     * @return buffered position
     */
    public int getBufferedPosition() {
        return 0;
    }

    /**
     * Default implementation returns 0.
     *
     * @return length of the current item
     */
    public int getDuration() {
        return 0;
    }

    public Playback getPlayback() {
        return playback;
    }

    protected Playback.PlaybackMode getPlaybackMode(){
        return getPlayback().getMode();
    }

    public int getStatus() {
        return status;
    }

    public boolean isPlayable() {
        return canPlay(getPlayback().getItems());
    }

    public boolean isActive() {
        return getStatus() == 2 || getStatus() == 1;
    }

    public boolean canPlay(ItemLocation... itemLocations) {
        // No arguments yields true. A single failing location makes the whole call false.
        FeatureFlags featureFlags = PlatformLocator.getFeatures();

        for (ItemLocation itemLocation : itemLocations) {
            // Outside local-only mode, an active cloud-enabled player also needs roaming saver mode 2 and playback enabled
            if (!itemLocation.getLocation().hasLocalSource() ||
                    ( getPlaybackMode() != Playback.PlaybackMode.LOCAL_ONLY && (!isActive() || featureFlags.isCloudEnabled() &&
                            (2 != configuration.getRoamingSaver() || !featureFlags.isPlaybackEnabled())))) {

                return false;
            }
        }
        return true;
    }

    /**
     * Releases the resources of the player
     */
    public abstract void release();

    /**
     * Moves the playback to the given position and updates the status accordingly.
     * @param position
     */
    public void seekTo(Playback.Position position, int direction) {
        Logger.traceWith(TAG_LOG, ()->describeSeek(position));
        // The position is set before the status changes so that posted messages carry the new
        // current item's id.
        playback.setPosition(position);
        int s = getStatus();

        // 1 and 2 are the active statuses, 0 is the broken status
        switch (s) {
            // From -2 this posts -2 to -1 and then -1 to -2. From -1 only the second change is
            // posted, because setStatus skips unchanged values.
            case -2:
            case -1:
                setStatus(-1, direction);
                setStatus(-2, direction);
                break;
            // From 1 this posts 1 to -2 and then -2 to 1, so listeners see the restart. From 0 or
            // 2 only the change to 1 is posted.
            case 1:
                setStatus(-2, direction);
                // Fall through
            case 0:
            case 2:
                setStatus(1, direction);
                break;
            // Any other status leaves the status alone; only the position changes.
            default:
                break;
        }
    }

    public void onPlaybackChanging() {

    }

    /**
     * When track changes inside playlist
     */
    public void onTrackChanged(int status) {
        // Do nothing in the default implementation
    }

    protected void postStatusChange(ItemPlayerStatusChangeMessage message) {
        // Posts on the shared MessageBus instance; subclasses may override to redirect.
        MessageBus.getInstance().post(message);
    }

    private static String describePlayback(Playback newPlayback) {
        return "Setting playback with " + newPlayback.size() + " tracks";
    }

    private static String describeSeek(Playback.Position position) {
        return "seek to " + position;
    }

    private static String describeStatus(int status) {
        return "setStatus " + status;
    }

    private static String describeEnteringBroken(int status) {
        return describeStatus(status) + " (entering BROKEN status)";
    }

    private static String describeRecovering(int status) {
        return describeStatus(status) + " (recovering from BROKEN status)";
    }

    private String describeStatusChange(int currentStatus, int newStatus) {
        return "Status: internal=" + status + ", tracked=" + currentStatus
                + ", new=" + newStatus;
    }

    public void setPlayback(Playback newPlayback) {
        Playback oldPlayback = getPlayback();
        // A null playback, or one equal to the current one, is ignored.
        if (newPlayback != null && !newPlayback.equals(oldPlayback)) {
            Logger.traceWith(TAG_LOG, () -> describePlayback(newPlayback));
            ItemLocation newLocation = newPlayback.getCurrentItem();
            ItemLocation oldLocation = oldPlayback != null ? oldPlayback.getCurrentItem() : null;
            // When the new playback has no current item, nothing is set at all.
            if (newLocation != null && newLocation.equals(oldLocation)) {
                swapPlayback(newPlayback);
            } else if (newLocation != null) {
                // Reached when there was no old playback, it had no current item, or the current
                // item differs; the player is stopped before the swap.
                stopAndSwapPlayback(newPlayback);
            }
        }
    }

    /**
     * Stops the player and sets the new playback.
     *
     * @param playback the new playback to be immediately set
     */
    private void stopAndSwapPlayback(Playback playback) {
        // Runs while the old playback is still set, so overrides can still read it.
        onPlaybackChanging();
        pause();
        this.playback = playback;
    }

    /**
     * Sets the new playback without stopping the player.
     *
     * @param playback the new playback to be set
     */
    private void swapPlayback(Playback playback) {
        onPlaybackChanging();
        this.playback = playback;
    }

    public void setStatusListener(BaseQueryResultProvider mediaPlayerListener) {
        this.statusListener = mediaPlayerListener;
    }

    /**
     * Sets a new status with no skip direction.
     * @param newStatus
     */
    protected void setStatusOnly(int newStatus) {
        setStatus(newStatus, 0);
    }

    /**
     * The status is always stored, but a message is posted only when the value differs. The
     * current item's id is passed in the constructor's timestamp argument.
     */
    protected void setStatus(int newStatus, int direction) {
        int oldStatus = getStatus();
        // 0 is the broken status
        if (newStatus == 0) {
            Logger.errorWith(TAG_LOG, () -> describeEnteringBroken(newStatus));
        } else {
            if (oldStatus == 0) {
                Logger.info(TAG_LOG, () -> describeRecovering(newStatus));
            } else {
                Logger.traceWith(TAG_LOG, () -> describeStatus(newStatus));
            }
        }
        Logger.debugWith(TAG_LOG, () -> describeStatusChange(oldStatus, newStatus));

        this.status = newStatus;
        if (oldStatus != newStatus) {
            postStatusChange(
                    new ItemPlayerStatusChangeMessage(
                            refreshablePlugin,
                            oldStatus,
                            newStatus,
                            direction,
                            getCurrentState().getId()
                    )
            );
        }
    }

    /**
     *
     * @param step >0 for next track; <0 for previous track
     */
    protected void seekRelative(int step) {
        // Does nothing when no playback is set.
        if (playback != null) {
            Playback.Position position = playback.getPosition();
            if (position.isEmptyPosition()) {
                // An empty position counts as index 0. With 5 items, next goes to 1 and previous
                // goes to 4.
                position = playback.new Position(0);
            }
            seekTo(advancePosition(position, step), step);
        }
    }

    public static class ItemPlayerStatusChangeMessage extends BusMessage {
        private int direction; // Direction in which a skip has happened
        private SyncSource refreshablePlugin; // refreshablePlugin to which this notification is related.
        private int newStatus = 0;
        private int oldStatus = 0;

        public ItemPlayerStatusChangeMessage(SyncSource refreshablePlugin, int oldStatus, int newStatus, int dir, long timestamp) {
            setOldStatus(oldStatus);
            setNewStatus(newStatus);
            setDirection(dir);
            setTimestamp(timestamp);

            // A missing plugin is only logged, so getRefreshablePlugin can return null.
            if (refreshablePlugin == null) {
                Logger.errorWith(TAG_LOG, () -> missingPluginMessage());
            } else {
                setRefreshablePlugin(refreshablePlugin);
            }

        }

        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        private static String missingPluginMessage() {
            return "Creating generic ItemPlayerStatusChangeMessage without a reference to any refreshablePlugin";
        }

        private long timestamp;

        private void setOldStatus(int oldStatus) {
            this.oldStatus = oldStatus;
        }

        private void setNewStatus(int newStatus) {
            this.newStatus = newStatus;
        }

        public int getDirection() {
            return direction;
        }

        public int getOldStatus() {
            return oldStatus;
        }

        public SyncSource getRefreshablePlugin() {
            return refreshablePlugin;
        }

        public int getNewStatus() {
            return newStatus;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public void setRefreshablePlugin(SyncSource refreshablePlugin) {
            this.refreshablePlugin = refreshablePlugin;
        }

        @Override
        public String toString() {
            return getOldStatus() + " --> "+ getNewStatus()+ " for " + (refreshablePlugin != null ? refreshablePlugin.getLabel() : null) + " & direction: " + direction;
        }
    }

    /**
     * A non-static inner class, so each message holds a reference to its enclosing ItemPlayer.
     */
    public class ItemPlayerPlaybackChanged extends BusMessage {

        private final Playback playback;

        public ItemPlayerPlaybackChanged(Playback playback) {
            this.playback = playback;
        }

        public Playback getPlayback() {
            return playback;
        }
    }

    /**
     * Initializes the player with its plugin, starting status and configuration.
     */
    public ItemPlayer(SyncSource refreshablePlugin, int startingStatus, Configuration configuration) {
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = configuration;
        // The starting status is stored directly, without posting a status change.
        this.status = startingStatus;
    }
}
