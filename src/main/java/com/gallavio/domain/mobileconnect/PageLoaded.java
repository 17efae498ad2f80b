/*
 * Immutable UrlCallback action for a loaded page URL. The view model checks such URLs against its
 * redirect prefix to extract an authorization code.
 */
package com.gallavio.domain.mobileconnect;

final class PageLoaded extends MobileConnectAction.UrlCallback {
    private final String url;

    PageLoaded(String url) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any UrlCallback with an equal URL, so separately created actions for the same
        // URL are equal.
        if (o instanceof MobileConnectAction.UrlCallback) {
            MobileConnectAction.UrlCallback that = (MobileConnectAction.UrlCallback) o;
            return this.url.equals(that.getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.url.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Loaded{"
                + "url=" + url
                + "}";
    }
}
