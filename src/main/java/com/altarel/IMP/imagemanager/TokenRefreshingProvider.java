/*
 * Fetches images over HTTP for device-hosted URLs. resolve looks up the device by the URL host,
 * asks it for a stream and stores the URL, size and device for decode. When decoding fails with an
 * ImageLoadingException whose error code the device supports, decode refreshes the device, builds
 * a new stream and tries exactly once more. resolve must run before decode on the same instance,
 * which ImageProviderSelector creates fresh on each select.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

import app.media4.DeviceManager;
import app.media4.RtLog2;

final class TokenRefreshingProvider extends HttpImageFetcher
{
    private Device device;
    private URL url;
    private int width;
    private int height;

    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest bucket, Context context) throws IOException
    {
        DecodedImage decodedImage;
        try
        {
            decodedImage = super.decode(request, bucket, context);
        }
        catch (ImageLoadingException e)
        {
            if (device.supportsMediaType(e.getErrorCode()))
            {
                device.refresh();
                bucket = device.createStream(url, width, height, true);
                RtLog2.debug("RP-Images", "accessTokenRefreshedBucket(" + bucket + ")");
                decodedImage = super.decode(request, bucket, context);
            }
            else
            {
                // Other error codes propagate unchanged, and a failure on the second attempt
                // propagates too.
                throw e;
            }
        }
        return decodedImage;
    }

    @Override
    public app.media4.ImageRequest resolve(URL fullUrl, int width, int height) throws IOException
    {
        url = fullUrl;
        this.width = width;
        this.height = height;
        device = DeviceManager.getInstance().getDeviceByKey(fullUrl.getHost());

        app.media4.ImageRequest bucket;

        if (device == null)
        {
            throw new FileNotFoundException(fullUrl.toString());
        }
        bucket = device.createStream(fullUrl, width, height, true);
        return bucket;
    }
}
