package com.gallavio.domain.mobileconnect;

import com.gallavio.mobileconnect.model.ValidateTokens;

/**
 * A state of the Mobile Connect login screen, built by the static factories below; each kind is
 * one nested type that the screen tells apart with instanceof.
 */
public abstract class MobileConnectState {

    /** A page to open. */
    public abstract static class EmailNotSetViewState extends MobileConnectState {
        public abstract String getUrl();
    }

    /** A token validation is running. */
    public static class FailedViewState extends MobileConnectState {
    }

    /** The tokens were validated. */
    public abstract static class NeedStorageNoUpgradeViewState extends MobileConnectState {
        public abstract ValidateTokens getTokens();
    }

    /** A page failed to load. */
    public abstract static class IdleViewState extends MobileConnectState {
        public abstract String getUrl();
    }

    /** The flow failed with an exception. */
    public abstract static class AutoPausedViewState extends MobileConnectState {
        public abstract Throwable getThrowable();
    }

    /** The server answered with an error code. */
    public abstract static class NeedStorageViewState extends MobileConnectState {
        public abstract String getSapiErrorCode();
    }

    static MobileConnectState open(String url) {
        return new OpenState(url);
    }

    static MobileConnectState loading() {
        return new FailedViewState();
    }

    static MobileConnectState validated(ValidateTokens tokens) {
        return new ValidatedState(tokens);
    }

    static MobileConnectState networkError(String url) {
        return new NetworkErrorState(url);
    }

    static MobileConnectState error(Throwable throwable) {
        return new ErrorState(throwable);
    }

    static MobileConnectState sapiError(String sapiErrorCode) {
        return new SapiErrorState(sapiErrorCode);
    }
}
