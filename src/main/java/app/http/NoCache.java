package app.http;

import okhttp3.CookieJar;

/**
 * Returns CookieJar.NO_COOKIES. clear has nothing to drop.
 */
public class NoCache implements ResponseCache {
    @Override
    public CookieJar getCacheControl() {
        return CookieJar.NO_COOKIES;
    }

    @Override
    public void clear() {
    }

}
