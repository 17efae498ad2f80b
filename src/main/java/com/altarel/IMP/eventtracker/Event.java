package com.altarel.IMP.eventtracker;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * A tracked operation on one media entity (a transfer, a share): where it came from, what started
 * it, its status, and how long it was actively running and how long it waited. Kept across app
 * runs in the tracker's event log.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int origination;
    private final int trigger;
    private final String id;
    private final long timestamp = System.currentTimeMillis();
    private final String properties = "{}";
    private int status;
    private long activeTime;
    private long idleTime;
    private long activeStart = -1;
    private long idleStart = -1;

    public Event(int origination, int trigger, String id) {
        this.origination = origination;
        this.trigger = trigger;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getOrigination() {
        return origination;
    }

    public int getTrigger() {
        return trigger;
    }

    /**
     * When the event was created, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The event's own properties as a JSON object.
     */
    public String getProperties() {
        return properties;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void startActiveTimer() {
        if (activeStart < 0) {
            activeStart = SystemClock.elapsedRealtime();
        }
    }

    public void stopActiveTimer() {
        if (activeStart >= 0) {
            activeTime += SystemClock.elapsedRealtime() - activeStart;
            activeStart = -1;
        }
    }

    public void startIdleTimer() {
        if (idleStart < 0) {
            idleStart = SystemClock.elapsedRealtime();
        }
    }

    public void stopIdleTimer() {
        if (idleStart >= 0) {
            idleTime += SystemClock.elapsedRealtime() - idleStart;
            idleStart = -1;
        }
    }

    /** Milliseconds the operation was running. */
    public long getActiveTime() {
        return activeTime;
    }

    /** Milliseconds the operation was waiting. */
    public long getIdleTime() {
        return idleTime;
    }
}
