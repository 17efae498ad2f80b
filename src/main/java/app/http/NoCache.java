package app.http;

import okhttp3.CacheControl;

/**
 * Returns CacheControl.FORCE_NETWORK. clear has nothing to drop.
 */
public class NoCache implements ResponseCache {
    @Override
    public CacheControl getCacheControl() {
        return CacheControl.FORCE_NETWORK;
    }

    @Override
    public void clear() {
    }

}
