/*
 * Builds thumbnail download URLs under the origin of the configured sync URL. The small and large
 * variants share one builder and differ only in the one-letter type code. A fingerprint parameter
 * is appended only when one is given and not blank. The sync URL is read from the configuration on
 * every call, so a changed configuration shows up in the next URL.
 */
package com.gallavio.domain.service;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ImageUrlProvider implements ThumbnailUrlProvider {
    private Configuration configuration;

    public ImageUrlProvider(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Example: fdoid 42, blank fingerprint, small type gives
     * "<origin>/sapi/download/thumbnail?action=get&fdoid=42&type=s". A non-blank fingerprint "ab"
     * adds "&fingerprint=ab".
     */
    private String buildThumbnailUrl(String fdoid, String fingerprint, TYPE type) {
        String server = StringUtil.getOrigin(configuration.getSyncUrl());
        // The format strings put "sapi/..." directly after the server, so the trailing slash must
        // be present.
        if (!server.endsWith("/")) {
            server += "/";
        }
        // A null, empty or whitespace-only fingerprint takes the shorter form with no fingerprint
        // parameter.
        if (StringUtil.isNotBlank(fingerprint)) {
            return String.format("%1$ssapi/download/thumbnail?action=get&fdoid=%2$s&type=%3$s&fingerprint=%4$s",
                    server, fdoid, type.toString(), fingerprint);
        } else {
            return String.format("%1$ssapi/download/thumbnail?action=get&fdoid=%2$s&type=%3$s", server, fdoid, type.toString());
        }
    }

    @Override
    public String getSmallThumbnailUrl(String fdoid, String fingerprint) {
        return buildThumbnailUrl(fdoid, fingerprint, TYPE.small);
    }

    @Override
    public String getLargeThumbnailUrl(String fdoid) {
        // Passing null selects the URL form without a fingerprint.
        return getLargeThumbnailUrlWithFingerprint(fdoid, null);
    }

    @Override
    public String getLargeThumbnailUrlWithFingerprint(String fdoid, String fingerprint) {
        return buildThumbnailUrl(fdoid, fingerprint, TYPE.large);
    }

    /**
     * toString returns the short code ("s" or "l"), and the builder inserts that code into the
     * type parameter.
     */
    private enum TYPE {
        small("s"),
        large("l");
        private String type;
        TYPE(String type) {
            this.type = type;
        }
        @NotNull
        @Override
        public String toString() {
            return type;
        }
    }
}
