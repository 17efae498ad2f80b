package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.media4.PathEncoder;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

final class VideoFrameLoader extends ImageFetcher
{
    public static URL buildVideoUrl(String filePath, long positionMs, int options)
    {
        String sOption = null;
        StringBuilder builder = new StringBuilder();
        
        builder.append("tth://");
        builder.append("video?p=");
        builder.append(PathEncoder.encode(filePath));
        
        builder.append("&t=");
        builder.append(Long.toString(positionMs));
        
        // OPTION_PREVIOUS_SYNC is what decode falls back to, so it is left out of the URL;
        // OPTION_CLOSEST_SYNC at 1500 ms instead appends &o=C after t=1500.
        if (options != MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
        {
            switch (options)
            {
            case MediaMetadataRetriever.OPTION_CLOSEST_SYNC:
                sOption = "C";
                break;
            case MediaMetadataRetriever.OPTION_NEXT_SYNC:
                sOption = "N";
                break;
            case MediaMetadataRetriever.OPTION_PREVIOUS_SYNC:
                sOption = "P";
                break;
            case MediaMetadataRetriever.OPTION_CLOSEST:
                sOption = "c";
                break;
            }
            
            // An option value with no letter adds no o parameter, which decode reads as
            // OPTION_PREVIOUS_SYNC.
            if (sOption != null)
            {
                builder.append("&o=");
                builder.append(sOption);
            }
        }
        
        return new URL(builder.toString());
    }
    
    @Override
    public app.media4.ImageRequest resolve(URL url, int w, int h) throws IOException
    {
        return new app.media4.ImageRequest(url, 0, true);
    }
    
    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest payload, Context context) throws IOException
    {        
        URL url = payload.getUrl();
        int bucketId = payload.getIndex();
        Bitmap bitmap = null;
        String path = url.getQueryParam("p");
        // t defaults to 0 when it is missing.
        long time = url.getQueryLong("t", 0);
        String sOption = url.getQueryParam("o");
        int option = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;
        
        if (sOption != null && !sOption.isEmpty())
        {
            switch (sOption.charAt(0))
            {
            case 'P':
                option = MediaMetadataRetriever.OPTION_PREVIOUS_SYNC;
                break;
            case 'C':
                option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                break;
            case 'N':
                option = MediaMetadataRetriever.OPTION_NEXT_SYNC;
                break;
            case 'c':
                option = MediaMetadataRetriever.OPTION_CLOSEST;
                break;
            }
        }

        MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
        
        try
        {
            videoRetriever.setDataSource(path);
        }
        catch (Exception e)
        {
            // The retriever is released on this failure path too, and the failure is reported as
            // FileNotFoundException naming the URL.
            videoRetriever.release();
            throw new FileNotFoundException(url.toString());
        }
        
        try
        {
            bitmap = videoRetriever.getFrameAtTime(time, option);
        }
        finally
        {
            // Released whether or not grabbing the frame succeeds.
            videoRetriever.release();
        }
        
        if (bitmap == null)
        {
            // A null frame is reported as OutOfMemoryError carrying the URL.
            throw new OutOfMemoryError(url.toString());
        }

        DecodedImage decodedImage = null;

        // The frame is put into the request's cache under its cache key only when caching is
        // enabled; the returned image is the same either way.
        if(request.getOptions().isCacheEnabled())
        {
            String cacheKey = request.getCacheKey();
            request.getCache().put(cacheKey, bitmap, 1, bucketId, 0, 1);
            decodedImage = new DecodedImage(bitmap, 1, true, bucketId);
        }
        else
        {
            decodedImage = new DecodedImage(bitmap, 1, true, bucketId);
        }
        
        return decodedImage;
    }

    @Override
    public boolean isAsync()
    {
        return false;
    }
}
