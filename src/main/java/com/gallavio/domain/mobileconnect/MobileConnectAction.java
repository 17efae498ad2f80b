package com.gallavio.domain.mobileconnect;

/**
 * A page event of the Mobile Connect web view, handed to the view model.
 */
public abstract class MobileConnectAction {

    /** A page started loading. */
    public abstract static class UrlCallback extends MobileConnectAction {
        public abstract String getUrl();
    }

    /** A page failed to load. */
    public abstract static class ErrorCallback extends MobileConnectAction {
        public abstract String getUrl();

        public abstract int getErrorCode();
    }

    public static MobileConnectAction pageStarted(String url) {
        return new PageLoaded(url);
    }

    public static MobileConnectAction loadError(String url, int errorCode) {
        return new PageLoadError(url, errorCode);
    }
}
