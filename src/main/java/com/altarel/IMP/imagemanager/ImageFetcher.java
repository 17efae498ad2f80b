/*
 * Base contract for image sources: resolve turns a URL into a request, decode produces the
 * DecodedImage, and cancel does nothing unless overridden.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.util.URL;

import java.io.IOException;

public abstract class ImageFetcher
{
    protected ImageFetcher()
    {
    }

    public abstract boolean isAsync();

    public abstract DecodedImage decode(ImageRequest request, app.media4.ImageRequest imageRequest, Context appContext)
        throws IOException;

    public abstract app.media4.ImageRequest resolve(URL url, int width, int height) throws IOException;
    
    public void cancel()
    {
    }
}
