/*
 * Immutable EmailNotSetViewState holding the URL to open. Value equality on that URL lets two
 * separately built instances with the same URL compare equal, which the view model's initial-state
 * checks rely on.
 */
package com.gallavio.domain.mobileconnect;

final class OpenState extends MobileConnectState.EmailNotSetViewState {
    private final String url;

    OpenState(String url) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any EmailNotSetViewState with an equal URL is equal to this one, whatever its class.
        if (o instanceof MobileConnectState.EmailNotSetViewState) {
            MobileConnectState.EmailNotSetViewState that = (MobileConnectState.EmailNotSetViewState) o;
            return this.url.equals(that.getUrl());
        }
        return false;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.url.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Open{"
                + "url=" + url
                + "}";
    }
}
