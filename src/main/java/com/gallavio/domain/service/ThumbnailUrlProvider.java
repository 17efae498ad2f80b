/*
 * Builds thumbnail URLs from an fdoid and an optional fingerprint.
 */
package com.gallavio.domain.service;

public interface ThumbnailUrlProvider {
    String getSmallThumbnailUrl(String fdoid, String fingerprint);
    String getLargeThumbnailUrl(String fdoid);
    String getLargeThumbnailUrlWithFingerprint(String fdoid, String fingerprint);
}
