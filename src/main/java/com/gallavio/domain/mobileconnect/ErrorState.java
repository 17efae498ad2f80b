/*
 * Immutable AutoPausedViewState that wraps the Throwable of a failed step. Its equality and hash
 * depend only on that Throwable.
 */
package com.gallavio.domain.mobileconnect;

final class ErrorState extends MobileConnectState.AutoPausedViewState {
    private final Throwable throwable;

    ErrorState(Throwable throwable) {
        // A null throwable is rejected so that equals and hashCode can dereference it without
        // checks.
        if (throwable == null) {
            throw new NullPointerException("Null throwable");
        }
        this.throwable = throwable;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any AutoPausedViewState with an equal Throwable counts as equal, and Throwable does not
        // override equals, so in practice this means the same exception instance.
        if (o instanceof MobileConnectState.AutoPausedViewState) {
            MobileConnectState.AutoPausedViewState that = (MobileConnectState.AutoPausedViewState) o;
            return this.throwable.equals(that.getThrowable());
        }
        return false;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.throwable.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Error{"
                + "throwable=" + throwable
                + "}";
    }
}
