package com.gallavio.android.activities.settings;

/**
 * Keeps a remaining attempts counter together with an allowed flag and a
 * requested flag.
 */
public class ConsumableFlag {

    protected boolean singleUse;
    protected boolean requested = false;
    protected boolean allowed;
    protected int remaining;

    public ConsumableFlag(boolean singleUse, int remaining) {
        this.singleUse = singleUse;
        this.remaining = remaining;
        this.allowed = true;
    }

    /**
     * Narrowing can only clear allowed, never set it again, and always uses up one attempt and
     * marks the flag requested.
     */
    public void narrow(boolean value) {
        allowed = value & allowed;
        consume(true);
    }

    /**
     * Once requested is true it stays true; remaining is decremented with no lower bound.
     */
    public void consume(boolean value) {
        --remaining;
        requested = (value) | requested;
    }
}
