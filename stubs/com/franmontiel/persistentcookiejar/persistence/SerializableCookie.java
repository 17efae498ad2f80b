// Stand-in for PersistentCookieJar (com.github.franmontiel, served on JitPack only): a cookie as a
// string, its fields Base64-encoded and joined.
package com.franmontiel.persistentcookiejar.persistence;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import okhttp3.Cookie;

public class SerializableCookie {

    private static final String SEPARATOR = ";";

    private static String field(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String value(String field) {
        return new String(Base64.decode(field, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * The library Java-serializes the whole cookie and writes the bytes as hex; this stub joins
     * Base64 fields with semicolons instead, so a string written by either cannot be decoded by
     * the other.
     */
    public String encode(Cookie cookie) {
        return field(cookie.name()) + SEPARATOR + field(cookie.value()) + SEPARATOR
                + (cookie.persistent() ? cookie.expiresAt() : -1L) + SEPARATOR + field(cookie.domain()) + SEPARATOR
                + field(cookie.path()) + SEPARATOR + cookie.secure() + SEPARATOR + cookie.httpOnly() + SEPARATOR
                + cookie.hostOnly();
    }

    public Cookie decode(String encodedCookie) {
        String[] parts = encodedCookie.split(SEPARATOR, -1);
        Cookie.Builder builder = new Cookie.Builder().name(value(parts[0])).value(value(parts[1]));
        long expiresAt = Long.parseLong(parts[2]);
        if (expiresAt != -1L) {
            builder.expiresAt(expiresAt);
        }
        String domain = value(parts[3]);
        if (Boolean.parseBoolean(parts[7])) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        builder.path(value(parts[4]));
        if (Boolean.parseBoolean(parts[5])) {
            builder.secure();
        }
        if (Boolean.parseBoolean(parts[6])) {
            builder.httpOnly();
        }
        return builder.build();
    }
}
