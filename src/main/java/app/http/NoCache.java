package app.http;

import okhttp3.m_2;

/**
 * Returns the fixed m_2.b value. clear has nothing to drop.
 */
public class NoCache implements ResponseCache {
    @Override
    public m_2 getCacheControl() {
        return m_2.b;
    }

    @Override
    public void clear() {
    }

}
