/*
 * Immutable IdleViewState holding a page URL, compared and hashed by that URL alone.
 */
package com.gallavio.domain.mobileconnect;

final class NetworkErrorState extends MobileConnectState.IdleViewState {
    private final String url;

    NetworkErrorState(String url) {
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
        // Equal to any IdleViewState with the same URL, regardless of its concrete class.
        if (o instanceof MobileConnectState.IdleViewState) {
            MobileConnectState.IdleViewState that = (MobileConnectState.IdleViewState) o;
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
        // The hash depends only on url, which keeps it consistent with equals.
        int h = 1000003;
        h ^= this.url.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "NetworkError{"
                + "url=" + url
                + "}";
    }
}
