/*
 * Stores and returns sign-in data for two schemes, basic credentials and OAuth2 tokens, in a
 * Configuration store, with an in-memory copy of each. Writes go through setCredentials or
 * setToken, which update the cached copy and then persist the fields, encrypted with Aessifier
 * when that works and in plain form otherwise, with a flag recording which form was used, before
 * calling notifyChanged. Reads return the cached copy or load it from configuration, choosing
 * decryption from the stored flags. Logout resets basic credentials to the customization defaults
 * or blanks the OAuth2 tokens, and getInstance hands out one shared instance.
 */
package app.provider

import app.bus.Bus
import auth.AuthManager
import auth.Credentials
import auth.Token
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.customization.Customization
import com.gallavio.security.Aessifier
import com.gallavio.security.KeyStoreCrypto
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces
import com.gallavio.sync.LogoutTrigger
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError

class ConfigurationCredentialsProvider private constructor(
    private val configuration: Configuration,
    private val customization: Customization
) : AuthManager() {

    /**
     * Null until a load or set succeeds; once filled, getCredentials never rereads configuration,
     * so later changes written to the store by other code are not seen.
     */
    private var cachedCredentials: Credentials? = null
    private var cachedOAuthTokens: Token? = null

    /**
     * Returns null only when getStringValue yields null; isLegacy wins over useIv, so
     * isLegacy=true with useIv=true goes to decryptLegacyValue, and both decrypt paths return
     * fallback if decryption throws.
     */
    private fun readConfigValue(
        key: String,
        fallback: String?,
        useIv: Boolean,
        isLegacy: Boolean
    ): String? {
        val raw = configuration.getStringValue(key, fallback) ?: return null
        return when {
            isLegacy -> decryptLegacyValue(raw, fallback)
            useIv    -> decryptValue(raw, fallback)
            else     -> raw
        }
    }

    /**
     * Used by logout for the basic scheme; going through setCredentials overwrites both the cache
     * and the stored fields with the customization defaults.
     */
    private fun saveBasicCredentials() {
        val defaults = Credentials(
            customization.getDefaultUsername(),
            customization.getDefaultPassword(),
            customization.getDefaultCredInfo()
        )
        setCredentials(defaults)
    }

    private fun basicResetMessage(): String {
        return "Credentials reset (basic)"
    }

    private fun oauthResetMessage(): String {
        return "Credentials reset (oAuth)"
    }

    private fun unknownResetMessage(): String {
        return "Cannot reset the credentials: unknown credentials type"
    }

    /**
     * Mutates the Token returned by getToken in place, which may be the cached object, then
     * re-saves it; expiry, refresh date and msisdn are left as they were, and nothing is written
     * when no token is found.
     */
    private fun clearOAuthTokens() {
        val currentToken = getToken()
        if (currentToken != null) {
            currentToken.setAccessToken("")
            currentToken.setRefreshToken("")
            setToken(currentToken)
        }
    }

    private fun writeBasicCredentials(value: Credentials) {
        // If either encryption call throws, both fields are rewritten in plain form, so they are
        // never left in mixed forms, and the flag tells loadBasicCredentials whether to decrypt.
        val aesEncrypted = try {
            configuration.putStringValue("USERNAME", Aessifier.aessify(value.token), false)
            configuration.putStringValue("PASSWORD", Aessifier.aessify(value.user), false)
            true
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, { credentialsSaveErrorMessage() }, e)
            NonFatalError.create("configuration", "credentials encryption").recordException(e)

            configuration.putStringValue("USERNAME", value.token,false)
            configuration.putStringValue("PASSWORD", value.user,false)
            false
        }
        configuration.putBooleanInternal("CREDENTIALS_AESSIFIED_WITH_IV", aesEncrypted,false)
        // CRED_INFO is always stored in plain form, and notifyChanged fires only after every field
        // has been written.
        configuration.putStringValue("CRED_INFO", value.server,false)
        configuration.notifyChanged()
    }

    private fun credentialsSaveErrorMessage(): String {
        return "Cannot save encrypted credentials"
    }

    override fun setCredentials(value: Credentials) {
        // The cache is set first, so getCredentials returns this value from now on, however it
        // ended up being stored.
        cachedCredentials = value
        writeBasicCredentials(value)
    }

    override fun setToken(value: Token) {
        cachedOAuthTokens = value
        writeOAuthTokens(value)
    }

    override fun updateToken(t: Token, checkToken: Boolean, relatedOperation: String) {
        validateAndSaveOAuthTokens(t, checkToken, relatedOperation)
    }

    private fun validateAndSaveOAuthTokens(value: Token, checkToken: Boolean, relatedOperation: String) {
        // A missing access token is only reported, and only when checkToken is true; the token is
        // saved either way.
        if (checkToken && value.accessToken.isNullOrEmpty()) {
            val tokenError = Exception("$relatedOperation: Received access token is null or empty")
            NonFatalError.create("OAuth2", "oauth2 tokens issue").recordException(tokenError)
        }

        setToken(value)
    }

    private fun writeOAuthTokens(value: Token) {
        // Null token strings stay null instead of being encrypted; a failure writes both tokens
        // plain and stores false in OAUTH2_TOKENS_ENCRYPTED.
        val aesEncrypted = try {
            configuration.putStringValue(
                "OAUTH2_ACCESS_TOKEN",
                value.accessToken?.let { Aessifier.aessify(it) }
            ,false)

            configuration.putStringValue(
                "OAUTH2_REFRESH_TOKEN",
                value.refreshToken?.let { Aessifier.aessify(it) }
            ,false)
            true
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, { oauthSaveErrorMessage() }, e)
            NonFatalError.create("configuration", "oauth2 tokens encryption").recordException(e)

            configuration.putStringValue("OAUTH2_ACCESS_TOKEN", value.accessToken,false)
            configuration.putStringValue("OAUTH2_REFRESH_TOKEN", value.refreshToken,false)
            false
        }
        configuration.putBooleanInternal("OAUTH2_TOKENS_ENCRYPTED", aesEncrypted, false)
        // The expiry, refresh date, expires-in and msisdn values are stored unencrypted whatever
        // the flag says.
        configuration.putLongInternal("OAUTH2_EXPIRATION_DATE", value.expiresAt, false)
        configuration.putLongInternal("OAUTH2_LAST_REFRESH_DATE", value.lastRefreshDate, false)
        configuration.putStringValue("OAUTH2_EXPIRES_IN", value.expiresIn,false)
        configuration.putStringValue("OAUTH2_MSISDN", value.msisdn,false)
        configuration.notifyChanged()
    }

    private fun oauthSaveErrorMessage(): String {
        return "Cannot save encrypted oauth2 tokens"
    }

    /**
     * When decryption throws, this returns defaultValue, and unless a credential check is pending
     * it also posts a LogoutTrigger with InvalidCredentials and records a non-fatal error, so an
     * unreadable stored value ends the session.
     */
    private fun decryptValue(value: String, defaultValue: String?): String? {
        var rv = defaultValue
        try {
            rv = Aessifier.unaessify(value)
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, { decryptErrorMessage() }, e)
            if (!configuration.isCredCheckPending) {
                Bus.post(LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials))
                NonFatalError.create("configuration", "auth data decryption").recordException(e)
            }
        }
        return rv
    }

    private fun decryptErrorMessage(): String {
        return "Cannot unaessify value"
    }

    /**
     * Unlike decryptValue, a failure here only logs and returns defaultValue; no logout is
     * triggered.
     */
    private fun decryptLegacyValue(value: String, defaultValue: String?): String? {
        var rv = defaultValue
        try {
            rv = KeyStoreCrypto.decryptString(value)
        } catch (e: Exception) {
            Logger.errorWithCause(TAG, { legacyDecryptErrorMessage() }, e)
        }
        return rv
    }

    private fun legacyDecryptErrorMessage(): String {
        return "Cannot unaessify value"
    }

    private fun loadBasicCredentials(): Credentials? {
        if (isBasic) {
            // CREDENTIALS_AESSIFIED selects the older decoding and takes precedence over
            // CREDENTIALS_AESSIFIED_WITH_IV; with neither set the values are returned as stored,
            // and the customization defaults are what a failed decryption returns.
            val legacyEncrypted = configuration.getBooleanValue("CREDENTIALS_AESSIFIED", false)
            val withIv = configuration.getBooleanValue("CREDENTIALS_AESSIFIED_WITH_IV", false)

            val username = readConfigValue("USERNAME", customization.getDefaultUsername(), withIv, legacyEncrypted)
            val password = readConfigValue("PASSWORD", customization.getDefaultPassword(), withIv, legacyEncrypted)
            val hostName = configuration.getStringValue("CRED_INFO", customization.getDefaultCredInfo())

            // Values stored with the legacy encryption are re-saved with the current one
            if (legacyEncrypted) {
                // Clearing the flag stops this conversion from running again on later loads, and
                // setCredentials also fills the cache.
                configuration.putBooleanInternal("CREDENTIALS_AESSIFIED", false,true)
                setCredentials(Credentials(username, password, hostName))
            }

            return Credentials(username, password, hostName)
        } else {
            return null
        }
    }

    private fun loadOAuthTokens(): Token? {
        if (isOAuth2) {
            // Both tokens share one encryption flag and have no fallback, so an unreadable token
            // becomes null; the dates fall back to 0 and expires-in to "0".
            val encrypted = configuration.getBooleanValue("OAUTH2_TOKENS_ENCRYPTED", false)
            val accessToken = readConfigValue("OAUTH2_ACCESS_TOKEN", null, encrypted, false)
            val refreshToken = readConfigValue("OAUTH2_REFRESH_TOKEN", null, encrypted, false)
            val expirationDate = configuration.getLongValue("OAUTH2_EXPIRATION_DATE", 0)
            val expiresIn = configuration.getStringValue("OAUTH2_EXPIRES_IN", "0")
            val lastRefreshDate = configuration.getLongValue("OAUTH2_LAST_REFRESH_DATE", 0)
            val msisdn = configuration.getStringValue("OAUTH2_MSISDN", "")
            // The platform is taken from the configuration's store, not from a saved field.
            return Token(
                accessToken,
                refreshToken,
                configuration.getStore().getPlatform(),
                expirationDate,
                expiresIn,
                lastRefreshDate,
                msisdn
            )
        } else {
            return null
        }
    }

    /**
     * A null load is not cached, so while the scheme is not basic every call goes back to
     * loadBasicCredentials.
     */
    override fun getCredentials(): Credentials? {
        if (cachedCredentials != null) {
            return cachedCredentials
        } else {
            val credentials = loadBasicCredentials()
            if (credentials != null) {
                cachedCredentials = credentials
                return credentials
            } else {
                return null
            }
        }
    }

    override fun getAuthType(): Int {
        // Configured types 0 and 1 are passed through, anything else is -1
        return when (configuration.getAuthType()) {
            0 -> {
                0
            }
            1 -> {
                1
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Same pattern as getCredentials: a null from loadOAuthTokens, meaning the scheme is not
     * OAuth2, is retried on each call.
     */
    override fun getToken(): Token? {
        if (cachedOAuthTokens != null) {
            return cachedOAuthTokens
        } else {
            val oAuthTokens = loadOAuthTokens()
            if (oAuthTokens != null) {
                cachedOAuthTokens = oAuthTokens
                return oAuthTokens
            } else {
                return null
            }
        }
    }

    override fun logout() {
        // isBasic is checked first, so if both flags were true only the basic reset would run;
        // with neither, nothing is changed and an error is logged.
        if (isBasic) {
            saveBasicCredentials()
            Logger.info(TAG, { basicResetMessage() })
        } else {
            if (isOAuth2) {
                clearOAuthTokens()
                Logger.info(TAG, { oauthResetMessage() })
            } else {
                Logger.errorWith(TAG, { unknownResetMessage() })
            }
        }
    }

    companion object {
        private const val TAG = "CredentialsProviderFromConfiguration"

        @Volatile
        private lateinit var instance: ConfigurationCredentialsProvider

        /**
         * Synchronized creation makes sure only one instance is built; arguments passed to later
         * calls are ignored once it exists.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(
            configuration: Configuration,
            customization: Customization
        ): ConfigurationCredentialsProvider {
            if (!::instance.isInitialized) {
                instance = ConfigurationCredentialsProvider(configuration,customization)
            }
            return instance
        }
    }
}
