/*
 * Immutable ErrorCallback action that pairs the URL that failed to load with an integer error
 * code. The view model maps error callbacks to network error states using only the URL.
 */
package com.gallavio.domain.mobileconnect;

final class PageLoadError extends MobileConnectAction.ErrorCallback {
    private final String url;
    private final int errorCode;

    PageLoadError(String url, int errorCode) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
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
        // Equality needs both the URL and the error code to match, so the same URL with different
        // codes gives distinct actions.
        if (o instanceof MobileConnectAction.ErrorCallback) {
            MobileConnectAction.ErrorCallback that = (MobileConnectAction.ErrorCallback) o;
            return (this.url.equals(that.getUrl()))
                    && (this.errorCode == that.getErrorCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.url.hashCode();
        h *= 1000003;
        // The int code is XORed in directly after the url hash has been multiplied by 1000003, and
        // overflow simply wraps around.
        h ^= this.errorCode;
        return h;
    }

    @Override
    public String toString() {
        return "LoadedWithError{"
                + "url=" + url + ", "
                + "error=" + errorCode
                + "}";
    }
}
