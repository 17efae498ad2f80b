package com.altarel.realtimes.sdksupport;

import android.net.Uri;

/**
 * Gives the SDK the host's media provider for an external URI.
 */
public interface ExternalMediaProviderFactory {
    ExternalMediaProvider imageProviderForUrl(Uri uri);
}
