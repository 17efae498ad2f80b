/*
 * Loads images through an ExternalMediaProvider. resolve turns a URL into an ImageRequest, keeping
 * "rtexternal" URLs as they are and replacing others with the stream URL of the device that owns
 * them. decode then either downloads a best-quality copy into the request's image cache, when no
 * decode size is given and the app config enables external downloads, or asks the provider for a
 * bitmap at the requested size. isAsync reports true.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import java.io.IOException;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.RtLog2;

class ExternalImageDecoder extends ImageFetcher
{
    private final ExternalMediaProvider provider;

    ExternalImageDecoder(ExternalMediaProvider provider)
    {
        this.provider = provider;
    }

    private URL resolveUrl(URL url)
    {
        return "rtexternal".equals(url.getScheme())
                ? url
                : DeviceManager.getInstance().findDeviceByUrl(url).createStream(url, 0, 0, true).getUrl();
    }

    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest source, Context context) throws IOException
    {
        DecodedImage result;

        // A -1 in either dimension means no target size, so the full-quality download path is
        // taken.
        boolean useBestQuality = request.getDecodeWidth() == -1 || request.getDecodeHeight() == -1;
        final Uri bitmapUri = Uri.parse(source.getUrl().toString());
        if (useBestQuality && AppConfigHolder.getAppConfig().isExternalImageDownloadEnabled())
        {
            String cacheKey = request.getCacheKey();
            ImageCache imageCache = request.getImageCache();
            // The cache file keeps the image's own extension.
            String extension = app.media4.PathUtils.getExtension(source.getUrl().getFileName());
            // The cache entry is keyed by the request's cache key and fetched at
            // ExternalMediaQualityOptions.BEST.
            result = imageCache.downloadBitmap(cacheKey, source, provider, extension, request.getBitmapOptions(), ExternalMediaQualityOptions.BEST);
        }
        else
        {
            final Bitmap bitmap = provider.loadImage(bitmapUri, request.getDecodeWidth(), request.getDecodeHeight());

            if (bitmap != null)
            {
                // 1 sits in the slot the file decoders fill with the EXIF orientation, where
                // ORIENTATION_NORMAL is 1.
                result = new DecodedImage(bitmap, 1, true, source.getIndex());
            }
            else
            {
                // A failed load is logged and returns null rather than throwing.
                RtLog2.error("RP-EMP", "Failed loading external bitmap");
                result = null;
            }
        }

        return result;
    }

    @Override
    public app.media4.ImageRequest resolve(URL url, int width, int height)
    {
        URL resolvedUrl = resolveUrl(url);
        // Index 0: nothing is packed into this request, and it is marked cacheable.
        return new app.media4.ImageRequest(resolvedUrl, 0, true);
    }

    @Override
    public boolean isAsync()
    {
        return true;
    }
}
