/*
 * Abstract cast player: subclasses supply connection, playback, status and capability operations.
 * This base class holds five public integer state fields, each starting at -1, and a list of
 * listeners. The notify methods pass an event to every non-null listener in the order they were
 * added. needsUpload decides from two status columns of a storage Record.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;
import com.gallavio.util.bus.BusMessage;

import app.plugins.SyncSource;

import java.util.ArrayList;
import java.util.List;

public abstract class Cast {

    public abstract void connect();
    public abstract void prepare();
    public abstract void playItem(SyncSource source, Record item);
    public abstract void loadItem(SyncSource source, Record item);
    public abstract void pause();
    public abstract void resume();
    public abstract void stop();
    public abstract int getProgress();
    public abstract int getPlayerPosition();
    public abstract String getDeviceName();
    public abstract boolean isConnected();
    public abstract boolean canPlay(Record item, SyncSource source);
    public abstract boolean canPlayById(Long id, SyncSource source);
    public abstract boolean isPlaying();
    /**
     * Whether casting is offered at all (a cast app is configured).
     */
    public abstract boolean isPlaying2();
    public abstract void updateMetadata();
    public abstract void updateStatus();
    public abstract void release();

    /**
     * Setters store any value without checks, and the fields are public, so they can also be
     * changed directly.
     */
    public int sessionState = -1;
    public int playerState = -1;
    public int mediaState = -1;
    public int castState = -1;
    public int connectedState = -1;
    /**
     * The ArrayList allows duplicates and nulls, so a listener added twice is notified twice, and
     * null entries are skipped. Adding or removing a listener from inside a callback during a
     * notify loop would throw ConcurrentModificationException.
     */
    private List<CastListener> listeners = new ArrayList<>();

    public void setSessionState(int state) { this.sessionState = state; }
    public void setPlayerState(int state) { this.playerState = state; }
    public void setMediaState(int state) { this.mediaState = state; }
    public void setCastState(int state) { this.castState = state; }
    public void setConnectedState(int state) { this.connectedState = state; }
    /**
     * Empty by default, so it leaves all five state fields unchanged unless a subclass overrides
     * it.
     */
    public void resetState() {}

    public int getSessionState() { return sessionState; }
    public int getPlayerState() { return playerState; }
    public int getMediaState() { return mediaState; }
    public int getCastState() { return castState; }
    public int getConnectedState() { return connectedState; }

    public void addListener(CastListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CastListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect later
     * notifications.
     */
    public List<CastListener> getListeners() {
        return listeners;
    }

    public void notifyCastResult(boolean isOnTV) {
        for (CastListener listener : listeners) {
            if (listener != null) {
                listener.onCastResult(isOnTV);
            }
        }
    }

    public void notifyDisconnect() {
        for (CastListener listener : listeners) {
            if (listener != null) {
                listener.onDisconnect();
            }
        }
    }

    public void onStop() { }

    /**
     * True only when upload_content_status is 2 and sync_status is null or not 2. Example: upload
     * 2 with sync null gives true, upload 2 with sync 2 gives false, and upload 1 gives false.
     */
    public boolean needsUpload(Record item) {
        Long syncStatus = item.getLongOrNull(item.getColumnIndex("sync_status"));
        Long uploadContentStatus = item.getLong(item.getColumnIndex("upload_content_status"));
        return uploadContentStatus.longValue() == 2L
                        && (syncStatus == null || syncStatus.longValue() != 2L);
    }

    /**
     * Empty bus message type that carries no data.
     */
    public static class DisconnectCastMessage extends BusMessage {}

    public interface CastListener {
        void onDisconnect();
        void onCastResult(boolean isConnectedToDevice);
        void onRemoteMediaPlayerStatusUpdated();
        void onRemoteMediaPlayerMetadataUpdated();
    }
}
