/*
 * Adapts an OkHttp CookieJar to the app's ResponseCache interface, so clients reach the jar
 * through getCacheControl and can clear it.
 */
package app.network;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;

import app.http.ResponseCache;

import okhttp3.CookieJar;

public class CookieJars {

    public static ResponseCache wrap(final CookieJar cookieJar) {
        return new CookieJarAdapter(cookieJar);
    }

    private static class CookieJarAdapter implements ResponseCache {

        private final CookieJar cookieJar;

        public CookieJarAdapter(CookieJar cookieJar) {
            this.cookieJar = cookieJar;
        }

        @Override
        public CookieJar getCacheControl() {
            return cookieJar;
        }

        /**
         * Clears only jars implementing ClearableCookieJar, such as the persistent jar
         * AuthorizedHttpClients builds; for any other jar this is a no-op.
         */
        @Override
        public void clear() {
            if (cookieJar instanceof ClearableCookieJar) {
                ((ClearableCookieJar) cookieJar).clear();
            }
        }
    }
}
