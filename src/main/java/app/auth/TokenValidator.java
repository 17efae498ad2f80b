package app.auth;

import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.rxjava3.core.Single;

/**
 * Interface that communicates with the server to validate tokens.
 */
public interface TokenValidator {

    /**
     * Sends the given tokens to the server for validation.
     *
     * @param accessToken the access token
     * @param uid         user ID
     */
    Single<BaseApiWrapper<ValidateTokens>> validate(String accessToken, String uid);
}
