/*
 * save only wraps the validated tokens and into does the work. into builds one Token from the
 * access and refresh tokens, the configuration's store platform and the expiry, then sets it on
 * the sync configuration returned by buildSyncConfig.
 */
package credentials;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.mobileconnect.model.ValidateTokens;

import auth.Token;

/**
 * Stores the tokens of a validated Mobile Connect login as the account's OAuth2 token:
 * {@code TokenStore.save(tokens).into(configuration)}.
 */
public final class TokenStore {

    private final ValidateTokens tokens;

    private TokenStore(ValidateTokens tokens) {
        this.tokens = tokens;
    }

    public static TokenStore save(ValidateTokens tokens) {
        return new TokenStore(tokens);
    }

    public void into(Configuration configuration) {
        Token token = new Token(
                tokens.getAccessToken(),
                tokens.getRefreshToken(),
                configuration.getStore().getPlatform(),
                0L,
                tokens.getExpiresIn(),
                0L
        );
        // Each call to into builds a fresh Token from the same tokens.
        configuration.buildSyncConfig().setToken(token);
    }
}
