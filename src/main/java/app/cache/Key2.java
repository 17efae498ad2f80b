/*
 * Contract for cache keys: each key writes its identity into a MessageDigest and must keep equals
 * and hashCode consistent with that.
 */
package app.cache;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Key2 {
    Charset CHARSET = Charset.forName("UTF-8");

    void updateDigest(
            @NonNull MessageDigest messageDigest);

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
