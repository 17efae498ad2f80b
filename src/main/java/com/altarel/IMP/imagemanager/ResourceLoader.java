/*
 * Decodes bitmaps from the app's own resources, choosing the resource by the URL path: a path
 * starting with /rid carries a numeric id, and one starting with /sid carries a drawable name
 * looked up in the app package. Both take the value from getParentPath(); any other path yields
 * null.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;


import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

final class ResourceLoader extends ImageFetcher
{
    @Override
    public app.media4.ImageRequest resolve(URL url, int w, int h) throws IOException
    {
        return new app.media4.ImageRequest(url, 0, true);
    }
    
    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest payload, Context context) throws IOException
    {
        Resources resources = context.getResources();
        
        URL url = payload.getUrl();
        int resId = 0;
        
        String path = url.getPath();
        String subPath = url.getParentPath();
        
        if (path.startsWith("/rid"))
        {
            // parseInt throws NumberFormatException for a non-numeric value.
            resId = Integer.parseInt(subPath);
        }
        else if (path.startsWith("/sid"))
        {
            // getIdentifier returns 0 for an unknown name.
            resId = resources.getIdentifier(subPath, "drawable", context.getPackageName());
        }
        else
        {
            return null;
        }
        
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, request.getDecodeOptions());

        if (bitmap == null)
        {
            // A resource that does not decode is reported as FileNotFoundException naming the URL.
            throw new FileNotFoundException(url.toString());
        }
        
        return new DecodedImage(bitmap, 1, true, payload.getIndex());
    }

    @Override
    public boolean isAsync()
    {
        return false;
    }
}
