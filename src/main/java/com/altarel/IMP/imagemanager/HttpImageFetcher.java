/*
 * Downloads an image over HTTP or HTTPS and decodes it, either through the persistent cache or
 * straight into a bitmap. decode opens the connection under lock, follows at most one redirect,
 * then hands the response to decodeResponse. cancel may run on another thread and closes whichever
 * stream or connection is current at that moment. The lock, the cancelled flag and the connection
 * and stream fields are shared between these two paths, and decode's finally block clears them.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.device.Device;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import app.media4.DeviceManager;
import app.media4.MediaFormats;

class HttpImageFetcher extends ImageFetcher
{
    /**
     * Guards checking cancelled together with publishing connection or stream. A concurrent cancel
     * therefore either sees the new object and closes it, or sets the flag before decode checks
     * it.
     */
    private final Object lock = new Object();
    /**
     * Nothing in this class clears the flag, so after cancel every later decode returns null at
     * its first check.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private volatile InputStream stream;

    @Override
    public boolean isAsync()
    {
        return true;
    }

    /**
     * Returns null when cancelled before connecting or before following a redirect. Any exception
     * that is not an IOException is wrapped in one.
     */
    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest imageRequest, Context appContext) throws IOException
    {
        BitmapFactory.Options options = request.getDecodingOptions();

        int bucketIndex = imageRequest.getIndex();
        URL url = imageRequest.getUrl();
        Map<String, String> headers = getRequestHeaders(url);
        DecodedImage result = null;

        try
        {
            synchronized (lock)
            {
                if (cancelled)
                    return null;

                connection = (HttpURLConnection) url.openConnection2();
            }

            configureConnection(connection, request, headers);

            connection.setDoOutput(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.connect();

            int httpResponse = connection.getResponseCode();

            // Only 301, 302 and 303 count as redirects; other non-200 codes reach the status check
            // below. A single hop is followed, because the second response is not tested for
            // another redirect.
            boolean isRedirect =
                    httpResponse != HttpURLConnection.HTTP_OK &&
                            (httpResponse == HttpURLConnection.HTTP_MOVED_TEMP ||
                                    httpResponse == HttpURLConnection.HTTP_MOVED_PERM ||
                                    httpResponse == HttpURLConnection.HTTP_SEE_OTHER);

            if (isRedirect)
            {
                // Get redirect url from "location" header field
                URL verifiedUrl = new URL(connection.getHeaderField("Location"));
                // Cookies set by the first response are forwarded on the redirected request.
                String cookies = connection.getHeaderField("Set-Cookie");

                synchronized (lock)
                {
                    // The old connection is disconnected under the lock before it is replaced, so
                    // cancel never holds a connection that decode has dropped.
                    connection.disconnect();

                    if (cancelled)
                        return null;

                    connection = (HttpURLConnection) verifiedUrl.openConnection2();
                }

                configureConnection(connection, request, headers);

                // The Cookie header has to be set before getResponseCode, which connects
                // implicitly; request properties cannot be changed after connecting.
                connection.setRequestProperty("Cookie", cookies);

                httpResponse = connection.getResponseCode();
            }

            // The message carries the URL as requested, even when the status came from the
            // redirect target.
            if (httpResponse != HttpURLConnection.HTTP_OK)
                throw new ImageLoadingException("HTTP status: " + httpResponse + ", URL: " + url, httpResponse);

            InputStream is = connection.getInputStream();

            synchronized (lock)
            {
                // Publishing the stream lets cancel close it, which ends a blocking read in
                // decodeResponse.
                stream = is;
            }

            result = decodeResponse(request, is, options, bucketIndex);
        }
        catch (Exception x)
        {
            throw x instanceof IOException ? (IOException) x : new IOException(x);
        }
        finally
        {
            synchronized (lock)
            {
                // Runs on success, error and cancel alike. Both fields are reset to null so a
                // later cancel finds nothing to close.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }

                if (connection != null)
                    connection.disconnect();

                stream = null;
                connection = null;
            }
        }

        return result;
    }

    /**
     * With caching enabled, the body is stored through ImageCache.putStream under the request's
     * cache key. Its extension comes from the Content-Type header, or from the URL path when the
     * header gives none. Otherwise the stream is decoded directly with orientation 1 and the
     * native flag set. Reads the connection and stream fields, so it only works while decode holds
     * them open.
     */
    private DecodedImage decodeResponse(ImageRequest request, InputStream input, BitmapFactory.Options opts, int index)
            throws IOException
    {
        DecodedImage image;

        if (request.getOptions().isCacheEnabled())
        {
            // keep image on disk-cache and display bitmap from it
            String key = request.getCacheKey();
            ImageCache cache = request.getImageCache();
            final String typeFromHeader = MediaFormats.getPrimaryExtension(connection.getHeaderField("Content-Type"));
            final String extension = typeFromHeader != null ? typeFromHeader : app.media4.PathUtils.getExtension(request.getUrl().getPath());

            image = cache.putStream(key, stream, extension, index, 1, 1, opts);
        }
        else
        {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);

            // decodeStream yields null for data it cannot decode, which is turned into an
            // IOException here.
            if (bitmap == null)
                throw new IOException("corrupted image: " + request.getUrl());

            image = new DecodedImage(bitmap, 1, true, index);
        }

        return image;
    }

    /**
     * Uses the headers of the Device matching the URL, or an empty map when no device matches.
     */
    private Map<String, String> getRequestHeaders(URL url)
    {
        Map<String, String> result;

        Device device = DeviceManager.getInstance().findDeviceByUrl(url);

        if(device != null)
            result = device.getHeaders(url);
        else
            result = new HashMap<>();

        return result;
    }

    @Override
    public app.media4.ImageRequest resolve(URL url, int width, int height) throws IOException
    {
        String scheme = url.getScheme();
        app.media4.ImageRequest result;

        // Schemes other than http and https need a matching Device; without one a
        // FileNotFoundException names the URL.
        if (!"http".equals(scheme) && !"https".equals(scheme))
        {
            Device device = DeviceManager.getInstance().findDeviceByUrl(url);

            if (device == null)
                throw new FileNotFoundException(url.toString());

            result = device.createStream(url, width, height, true);
        }
        else
        {
            result = new app.media4.ImageRequest(url, 0, true);
        }

        return result;
    }

    @Override
    public void cancel()
    {
        synchronized (lock)
        {
            cancelled = true;

            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception x)
                {
                    // ignored
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception x)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * The same timeout is used for connecting and reading, and "identity" asks the server for an
     * uncompressed body. Device headers are applied last, so they override the two fixed headers.
     */
    protected void configureConnection(HttpURLConnection conn, ImageRequest request, Map<String, String> headers)
    {
        int timeout = request.getTimeout();
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        conn.setRequestProperty("User-Agent", IMPUtil.getUserAgent());
        conn.setRequestProperty("Accept-Encoding", "identity");

        for(String header : headers.keySet())
        {
            conn.setRequestProperty(header, headers.get(header));
        }
    }
}
