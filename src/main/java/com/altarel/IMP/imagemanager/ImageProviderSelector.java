/*
 * Maps an image URL to a new ImageFetcher by trying, in order, fixed schemes and resource URLs,
 * content URIs, external-provider URIs, and finally a default chosen by network, the rta scheme or
 * anything else. The content and external checks look at the URI from resolveUri, which
 * substitutes a device stream URL when DeviceManager finds a device for the URL. The external step
 * depends on the static factory set through setProviderFactory; while it is null, rtexternal URLs
 * fall through to the default fetcher.
 */
package com.altarel.IMP.imagemanager;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaProviderFactory;
import com.altarel.util.URL;

import app.media4.DeviceManager;

/**
 * Chooses the appropriate image provider for a given URI.
 */
public class ImageProviderSelector
{
    /**
     * Shared by all callers; each use copies it into a local first, so the null check and the call
     * see the same factory.
     */
    private static ExternalMediaProviderFactory providerFactory;

    /**
     * Returns a fresh fetcher on every call and never null, since createDefaultFetcher always
     * yields one.
     */
    public static ImageFetcher select(@NonNull URL url)
    {
        ImageFetcher fetcher = createSchemeFetcher(url);
        if (fetcher == null)
        {
            fetcher = createContentFetcher(url);
        }
        if (fetcher == null) //attempt to create a plug-in fetcher for 'rtexternal' scheme
        {
            fetcher = createExternalFetcher(url);
            if (fetcher == null) //fall back to default fetcher
            {
                fetcher = createDefaultFetcher(url);
            }
        }

        return fetcher;
    }

    @NonNull
    private static ImageFetcher createDefaultFetcher(@NonNull URL url)
    {
        String scheme = url.getScheme();
        ImageFetcher fetcher;
        if (url.isNetwork())
        {
            fetcher = new HttpImageFetcher();
        }
        else if (scheme.equals("rta"))
        {
            fetcher = new FileUrlLoader();
        }
        else
        {
            // Catch-all for non-network URLs; it resolves the URL host as a device key and fails
            // with FileNotFoundException when no device matches.
            fetcher = new TokenRefreshingProvider();
        }
        return fetcher;
    }

    private static ImageFetcher createSchemeFetcher(@NonNull URL url)
    {
        String scheme = url.getScheme();
        // Matched on the raw URL scheme, before any device lookup.
        if (scheme.equals("file") || scheme.equals("asset") || scheme.equals("media-store"))
        {
            return new MediaStoreImageDecoder();
        }
        else if (url.isResource())
        {
            return new ResourceLoader();
        }
        else if (scheme.equals("tth"))
        {
            return new VideoFrameLoader();
        }
        return null;
    }

    public static ExternalMediaProvider providerForUri(Uri uri)
    {
        ExternalMediaProviderFactory factory = providerFactory;
        return factory != null ? factory.imageProviderForUrl(uri) : null;
    }

    private static ImageFetcher createExternalFetcher(@NonNull URL url)
    {
        ExternalMediaProviderFactory factory = providerFactory;

        // Resolved again here after createContentFetcher, so a device URL creates its stream twice
        // during one select.
        Uri uri = resolveUri(url);
        if ((factory != null) && (uri != null) && "rtexternal".equals(uri.getScheme()))
        {
            ExternalMediaProvider externalProvider = factory.imageProviderForUrl(uri);

            if (externalProvider != null)
            {
                return new ExternalImageDecoder(externalProvider);
            }
        }

        return null;
    }

    private static ImageFetcher createContentFetcher(@NonNull URL url)
    {
        Uri uri = resolveUri(url);

        return (uri != null) && "content".equals(uri.getScheme()) ? new FileImageDecoder() : null;
    }

    private static Uri resolveUri(URL url)
    {
        DeviceManager manager = DeviceManager.getInstance();
        Device device = manager.findDeviceByUrl(url);
        Uri uri;

        if (device != null)
        {
            // Only the stream's URL is used; a null stream URL gives a null URI, which fails both
            // the content and the external checks.
            app.media4.ImageRequest bucket = device.createStream(url, 0, 0, true);
            URL requestUrl = bucket.getUrl();

            uri = (requestUrl != null) ? Uri.parse(requestUrl.toString()) : null;
        }
        else
        {
            uri = Uri.parse(url.toString());
        }
        return uri;
    }

    public static void setProviderFactory(ExternalMediaProviderFactory providerFactory)
    {
        ImageProviderSelector.providerFactory = providerFactory;
    }
}
