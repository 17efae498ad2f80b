package com.altarel.IMP.realtimes;

/**
 * A media component reported an error while a composition played or encoded.
 */
public class CompositionException extends Exception {
    private final int what;
    private final long extra;

    public CompositionException(String component, int what, long extra) {
        super(component + " error " + what + " (" + extra + ")");
        this.what = what;
        this.extra = extra;
    }

    public int getWhat() {
        return what;
    }

    public long getExtra() {
        return extra;
    }
}
