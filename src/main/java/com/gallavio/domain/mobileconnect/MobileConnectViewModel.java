/*
 * Drives a browser-based mobile sign-in as a reactive pipeline that the view reads through
 * getStates. Dispatched page callbacks flow through a relay, are split by type, and become a
 * stream of MobileConnectState values. Callback URLs that start with the configured redirect
 * prefix are parsed for code and state, then validated through TokenValidator, and on success the
 * tokens are stored in Configuration. Error query parameters become GenericError or
 * CancelledByUser error states, and page load errors become network error states. The stream
 * starts with an open state for the initial URL and replays the latest state to each new
 * subscriber.
 */
package com.gallavio.domain.mobileconnect;

import androidx.lifecycle.ViewModel;

import app.auth.TokenValidator;
import config.ConfigProvider;
import credentials.TokenStore;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.util.StringUtil;
import com.gallavio.util.AppLogger;
import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileConnectViewModel extends ViewModel {

    public static class GenericError extends Exception {
        public GenericError(String m) {
            super(m);
        }
    }

    public static class CancelledByUser extends Exception {
    }

    /**
     * Single entry point for actions: every dispatched Observable feeds its items into it, and the
     * state pipeline built in the constructor reads from it.
     */
    private PublishRelay<MobileConnectAction> actions = PublishRelay.create();

    private ConfigProvider config = null;

    private TokenValidator tokenApi;

    private final Configuration configuration;


    private ObservableTransformer<MobileConnectState, MobileConnectState> stateTransformer =
            upstream -> handleStates(upstream);

    private final ObservableTransformer<MobileConnectAction, MobileConnectState> actionTransformer =
            upstream -> handleActions(upstream);

    private ObservableTransformer<MobileConnectAction.UrlCallback, MobileConnectState> authCodeTransformer =
            upstream -> processAuthCodes(upstream);

    private ObservableTransformer<MobileConnectAction.ErrorCallback, MobileConnectState> loadedErrorTransformer =
            source -> mapErrors(source);

    private Observable<? extends MobileConnectState> states;


    public MobileConnectViewModel(ConfigProvider config, TokenValidator authApi, Configuration configuration) {
        this.config = config;
        this.tokenApi = authApi;
        this.configuration = configuration;

        // The open state is inserted after the action transform so it is always the first item.
        // replay(1) keeps the latest state for late subscribers, and autoConnect(0) connects at
        // once, so actions dispatched before anyone calls getStates are still processed.
        states = actions
                .compose(actionTransformer)
                .startWithItem(MobileConnectState.open(config.getInitialUrl()))
                .compose(stateTransformer)
                .replay(1)
                .autoConnect(0);
    }

    /**
     * The publish in handleActions lets both ofType branches share one subscription to the
     * actions. Any action that is neither a UrlCallback nor an ErrorCallback produces no state.
     */
    private ObservableSource mergeAuthResults(Observable<MobileConnectAction> actionObservable)
            throws Throwable {
        List<Observable<MobileConnectState>> outputs = new ArrayList<>();

        Observable<MobileConnectAction.UrlCallback> madeCallback = actionObservable.ofType(MobileConnectAction.UrlCallback.class);
        outputs.add(madeCallback.compose(authCodeTransformer));

        Observable<MobileConnectAction.ErrorCallback> callbackErrorCallback = actionObservable.ofType(MobileConnectAction.ErrorCallback.class);
        outputs.add(callbackErrorCallback.compose(loadedErrorTransformer));

        return Observable.merge(outputs);
    }

    private ObservableSource handleActions(Observable<MobileConnectAction> actionObservable) {
        return actionObservable.publish(s -> mergeAuthResults(s));
    }

    /**
     * Emits loading first, then one validated or SAPI error state built from the validator's
     * result. An error from the validate call propagates up to processAuthCodes.
     */
    private ObservableSource<MobileConnectState> validateCode(AuthCode authCode) throws Throwable {
        return tokenApi
                .validate(authCode.getCode2(), authCode.getState())
                .toObservable()
                .map(data -> toValidatedState(data))
                .startWithItem(MobileConnectState.loading());
    }

    /**
     * concatMap validates codes one at a time in arrival order. An exception from toAuthCode or
     * validation becomes an error state for that callback only; later callbacks are still handled.
     */
    private ObservableSource processAuthCodes(Observable<MobileConnectAction.UrlCallback> callbacks) {
        // Maybe.defer turns the checked exceptions thrown by toAuthCode into stream errors. An
        // empty Maybe, for a URL outside the redirect prefix, yields no state at all.
        return callbacks
                .concatMap(callback -> Maybe.defer(() -> toAuthCode(callback))
                        .toObservable()
                        .concatMap(authCode -> validateCode(authCode))
                        .onErrorReturn(MobileConnectState::error));
    }


    private static MobileConnectState mapLoadedError(MobileConnectAction.ErrorCallback errorEvent) throws Throwable {
        return MobileConnectState.networkError(errorEvent.getUrl());
    }

    private static ObservableSource mapErrors(Observable<MobileConnectAction.ErrorCallback> errorObservable) {
        return errorObservable.map(event -> mapLoadedError(event));
    }

    /**
     * Always throws. It throws CancelledByUser only when error is access_denied and
     * error_description is exactly "user cancelled". Otherwise it throws GenericError, for example
     * error=access_denied with error_description=other gives GenericError("other"), and a missing
     * description gives an empty message.
     */
    private void throwAuthError(String url) throws CancelledByUser, GenericError {
        Map<String, String> params = StringUtil.parseQueryParams(url);

        boolean cancelledByUser = false;
        String errorDetails = "";

        // Any exception while reading the parameters is swallowed, which leaves a GenericError
        // with an empty message.
        try {
            String error = params.get("error");
            String errorDescription = params.get("error_description");

            if (error != null && error.equals("access_denied") &&
                    errorDescription != null && errorDescription.equals("user cancelled")) {
                cancelledByUser = true;
            }

            if (errorDescription != null) {
                errorDetails = errorDescription;
            }
        } catch (Throwable t) {
            // ignore
        }

        if (!cancelledByUser) {
            throw new GenericError(errorDetails);
        }

        throw new CancelledByUser();
    }

    private Maybe<AuthCode> toAuthCode(MobileConnectAction.UrlCallback event) throws CancelledByUser, GenericError {
        String url = event.getUrl();
        Map<String, String> params = StringUtil.parseQueryParams(url);

        // Only redirect URLs are handled; every other URL returns empty, so no state is emitted
        // for it.
        if (url.startsWith(config.getRedirectPrefix())) {
            // A redirect carrying both code and state becomes an AuthCode, while a redirect
            // missing either one is treated as an authorization error.
            if (params.get("code") != null && params.get("state") != null) {
                return Maybe.just(AuthCode.create(params.get("code"), params.get("state")));
            }

            throwAuthError(url);
        }

        return Maybe.empty();
    }

    /**
     * A non-null error wins over the data: its code is logged and returned as a SAPI error state,
     * and nothing is saved. Otherwise the tokens are saved into configuration before the validated
     * state is emitted.
     */
    private MobileConnectState toValidatedState(BaseApiWrapper<ValidateTokens> apiWrapper) {
        if (apiWrapper.getError() != null) {
            String sapiErrorCode = apiWrapper.getError().getCode();
            AppLogger.errorWith("MobileConnectViewModel", () -> errorMessage(sapiErrorCode));
            return MobileConnectState.sapiError(sapiErrorCode);
        }
        TokenStore.save(apiWrapper.getData()).into(configuration);
        return MobileConnectState.validated(apiWrapper.getData());
    }

    private static String errorMessage(String sapiErrorCode) {
        return "error during social_credential validation " + sapiErrorCode;
    }

    /**
     * Compares by value against a freshly built open state for the initial URL, so it relies on
     * value equality of that state rather than identity.
     */
    private boolean isInitialState(MobileConnectState state) throws Throwable {
        return state.equals(MobileConnectState.open(config.getInitialUrl()));
    }

    private boolean isNotInitialState(MobileConnectState state) throws Throwable {
        return !state.equals(MobileConnectState.open(config.getInitialUrl()));
    }

    // Lets the initial open state through only once; all other states pass unchanged.
    private ObservableSource reduceStates(Observable<MobileConnectState> stateObservable) throws Throwable {

        // first passes only the earliest open state for the initial URL, and rest passes
        // everything else. Merged, a repeated open state for the initial URL is dropped, while
        // open states for other URLs pass through.
        Observable<MobileConnectState> first = stateObservable.filter(
                s -> isInitialState(s)).take(1);

        Observable<MobileConnectState> rest = stateObservable.filter(
                s -> isNotInitialState(s));

        return Observable.merge(first, rest);
    }

    private ObservableSource handleStates(Observable<MobileConnectState> stateObservable) {
        return stateObservable.publish(upstream -> reduceStates(upstream));
    }

    /**
     * Items are delivered to the relay on the io scheduler, so the rest of the pipeline starts
     * there. The relay is passed as a Consumer, so only items are forwarded, and the completion of
     * one dispatched Observable does not end the state stream.
     */
    public void dispatch(Observable<MobileConnectAction> actions) {
        actions.observeOn(Schedulers.io()).subscribe(this.actions);
    }

    public Observable<? extends MobileConnectState> getStates() {
        return states;
    }

    /**
     * Value type for a code and state pair. create returns a CodeStateValue, which rejects a null
     * code or state.
     */
    abstract static class AuthCode {
        static AuthCode create(String code, String state) {
            return new CodeStateValue(code, state);
        }

        abstract String getCode2();

        abstract String getState();
    }
}
