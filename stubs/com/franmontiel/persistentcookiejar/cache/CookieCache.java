// Stand-in for PersistentCookieJar (com.github.franmontiel, served on JitPack only): the jar's
// in-memory cookies.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    void addAll(Collection<Cookie> cookies);

    void clear();
}
