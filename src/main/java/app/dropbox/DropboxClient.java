package app.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.d_2;
import com.dropbox.core.f_2;
import com.dropbox.core.g_2;
import com.dropbox.core.v2.common.PathRoot;

import java.util.List;

import app.dropbox.auth.DropboxCredential;
import app.dropbox.auth.DropboxToken;
import app.http.HttpRequests;

/**
 * Dropbox API client whose requests are authorized by a {@link DropboxCredential}.
 */
public class DropboxClient extends DropboxClientBase {
    // Sends the credential's access token with every request.
    private static final class AccessTokenClient extends AppComponent {
        /**
         * Every request reads the token from this credential, so a refresh applies to later
         * requests without rebuilding the client.
         */
        private final DropboxCredential credential;

        AccessTokenClient(f_2 requestConfig,
                DropboxCredential credential,
                d_2 host,
                String userAgentId,
                PathRoot rootRoot)
        {
            super(requestConfig, host, userAgentId, rootRoot);
            // The super call must come first in Java, so the null check runs after it. A null
            // credential still fails here, before any request is built.
            if (credential == null) {
                throw new NullPointerException("credential");
            }
            this.credential = credential;
        }

        @Override
        protected void addHeaders(List<HttpRequests.Header> headers)
        {
            g_2.u(headers);
            g_2.a(headers, credential.getAccessToken());
        }

        @Override
        boolean hasAccessToken()
        {
            return credential.getRefreshToken() != null;
        }

        @Override
        boolean canRefresh()
        {
            return hasAccessToken() && credential.isExpiring();
        }

        /**
         * Reports the remaining lifetime in whole seconds, truncated: an expiry 90,500 ms from now
         * gives 90. An already passed expiry gives a negative value.
         */
        @Override
        public DropboxToken refreshToken()
            throws DbxException
        {
            credential.refresh(getRequestConfig());
            return new DropboxToken(
                credential.getAccessToken(),
                (credential.getExpiresAt().longValue() - System.currentTimeMillis()) / 1000L);
        }
    }

    /**
     * Creates a new client instance.
     *
     * @param requestConfig
     *     configuration for requests
     * @param accessToken
     *     Access token for making Dropbox API requests.
     */
    public DropboxClient(f_2 requestConfig, String accessToken)
    {
        // Uses the host d_2.e with no User-Agent prefix.
        this(requestConfig, accessToken, d_2.e, null);
    }

    /**
     * Creates a new client instance that sends requests to the given host.
     *
     * @param requestConfig
     *     configuration for requests
     * @param accessToken
     *     Access token for making Dropbox API requests.
     * @param host
     *     API host to send requests to
     * @param userAgentId
     *     The User-Agent prefix for API requests.
     */
    public DropboxClient(f_2 requestConfig, String accessToken, d_2 host, String userAgentId)
    {
        // Wraps the bare token in a credential, with a null path root.
        this(requestConfig, new DropboxCredential(accessToken), host, userAgentId, null);
    }

    private DropboxClient(f_2 requestConfig,
                   DropboxCredential credential,
                   d_2 host,
                   String userAgentId,
                   PathRoot rootRoot)
    {
        super(
            new AccessTokenClient(requestConfig, credential, host, userAgentId, rootRoot));
    }
}
