/*
 * Resolves and decodes media-library images and video frames named by "media-store", "asset" and
 * "file" URLs. resolve reads sizes and EXIF orientation and packs a plan into the ImageRequest
 * index: bit 16 flags a media id in the URL, bits 12-15 hold the media kind, bits 8-11 the
 * orientation and bits 0-7 the sample size. decode reads that low byte as signed: negative markers
 * route to MediaStore thumbnails or album art (-1 asks for a micro thumbnail, other negatives for
 * mini), positive values to a sampled decode of the file, and zero fails. Asset URLs name media by
 * an "id" or an encoded path "p", optionally with "w", "h" and "o", in the form buildFileUrl
 * produces.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import app.media4.MediaFormats;
import app.media4.PathEncoder;

final class MediaStoreImageDecoder extends ImageFetcher
{
	/**
	 * Cap applied when packing, so any computed sample size above 64 is stored as 64.
	 */
	private static final int MAX_SAMPLE_SIZE = 64;

	// Media kinds packed into the source info
	private static final int KIND_IMAGE = 0;
	private static final int KIND_VIDEO = 1;
	private static final int KIND_ALBUM = 2;

	// Media types as reported by MediaFormats
	private static final int MEDIA_TYPE_VIDEO = 1;
	private static final int MEDIA_TYPE_IMAGE = 2;
	
	/**
	 * Maps the asset URL's host to a media kind; any other host throws MalformedURLException
	 * naming the URL.
	 */
	private static int getMediaKind(URL url) throws MalformedURLException
	{
        final String host = url.getHost();
        if (host.equals("image"))
            return KIND_IMAGE;
        if (host.equals("video"))
            return KIND_VIDEO;
        if (host.equals("album"))
            return KIND_ALBUM;
        throw new MalformedURLException(url.toString());
	}
	
	/**
	 * Reads the EXIF orientation from a file path; 0 (undefined) becomes ORIENTATION_NORMAL.
	 */
	private static int readOrientation(String path) throws IOException
	{
        ExifInterface exif = new ExifInterface(path);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        return orientation != 0 ? orientation : ExifInterface.ORIENTATION_NORMAL;
	}

    /**
     * Looks up the MediaStore _ID of the row whose DATA column equals the path. No cursor, no row
     * or any exception while reading gives -1, which decodeThumbnail treats as not found; the
     * cursor is closed in every case.
     */
    private int queryMediaId(String path, Uri mediaUri, ContentResolver contentResolver)
	{
        Cursor cursor = contentResolver.query(mediaUri, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		int id = -1;

		try
		{
			if (cursor != null && cursor.moveToFirst())
				id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
		}
		catch (Exception e)
		{
			// A failed lookup is reported as a missing id
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return id;
	}

    /**
     * Finds the album by id, reads its ALBUM_ART file path and decodes that file with the given
     * options; returns null when there is no row or no art path.
     */
    private Bitmap loadAlbumArt(ContentResolver contentResolver, long mediaId, int thumbKind,
            Options options)
    {
        String[] columns = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART };
        Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                columns, MediaStore.Audio.Albums._ID + "=?",
                new String[] { String.valueOf(mediaId) }, null);
        Bitmap result = null;
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int columnIx = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                String pathToImage = cursor.getString(columnIx);
                
                if (pathToImage != null)
                    result = BitmapFactory.decodeFile(pathToImage, options);
            }
        }
        finally
        {
        	if (cursor != null)
        		cursor.close();
        }
        return result;
    }
	
    /**
     * Plain file URLs give their path directly; asset URLs carry it in the "p" parameter.
     */
    private DecodedImage decodeFile(app.media4.ImageRequest source, BitmapFactory.Options options,
            Context context) throws IOException
    {
        URL url = source.getUrl();
        String path = url.isFile() ? url.getPath() : url.getQueryParam("p");
        int info = source.getIndex();
        // The casts sign-extend, but decode only calls this method for a positive low byte, so the
        // sample size here is 1 to 64.
        int sampleSize = (byte)(info >>> 0 & 0xff);
        int orientation = (byte)(info >>> 8 & 0xf);
        Options decodeOptions = new Options();
        decodeOptions.inDither = options.inDither;
        decodeOptions.inPreferredConfig = options.inPreferredConfig;
        decodeOptions.inPreferQualityOverSpeed = options.inPreferQualityOverSpeed;
        decodeOptions.inSampleSize = sampleSize;
        Bitmap result = BitmapFactory.decodeFile(path, decodeOptions);
        if (result != null)
            return new DecodedImage(result, orientation, sampleSize == 1, info);
        throw new FileNotFoundException(url.toString());
    }
    
    static URL buildAssetUrl(long mediaId, int kind) throws IOException
    {
        String authority;
        switch (kind)
        {
        case 0: authority = "album"; break;
        case 1: authority = "video"; break;
        case 2: authority = "image"; break;
        default: throw new IOException(Long.toString(mediaId));
        }
        return new URL("asset://" + authority + "?id=" + mediaId);
    }
    
    static URL buildFileUrl(String path, int width, int height, int orientation)
    		throws IOException
    {
        int mediaType = MediaFormats.getExtensionType(path);
        String authority;
        switch (mediaType)
        {
        case MEDIA_TYPE_VIDEO: authority = "video"; break;
        case MEDIA_TYPE_IMAGE: authority = "image"; break;
        default: throw new IOException(path);
        }
        if (mediaType == MEDIA_TYPE_IMAGE)
        {
            if (width < 0 || height < 0)
            {
            	Point size = readImageBounds(path);
            	width = size.x;
            	height = size.y;
        	}
            if (orientation < 1)
            	orientation = readOrientation(path);
        }
        else
        {
        	width = height = orientation = -1;
        }
        String baseUrl = "asset://" + authority + "?p=" + PathEncoder.encode(path);
        // w and h are appended only as a pair, and o only when it is at least 1.
        String url = (width < 0 || height < 0)
        		? baseUrl
        		: baseUrl + "&w=" + width + "&h=" + height;
    	if (orientation >= 1)
            url += "&o=" + orientation;
        return new URL(url);
    }
    
    /**
     * Plans a thumbnail decode for media named by id, and for any video or album. Images and
     * videos no larger than 96 in both dimensions get -1 (micro thumbnail); larger or unknown
     * sizes get -2 (mini), e.g. 64x64 gives -1 and 200x150 or -1x-1 gives -2. Albums get -3.
     * Orientation is fixed at 1 and the request is not cacheable.
     */
    private app.media4.ImageRequest buildAssetSource(URL url, int width, int height, int kind, boolean hasMediaId)
            throws IOException
    {
        int sampleSize;
        switch (kind)
        {
        case KIND_IMAGE:
        case KIND_VIDEO:
            sampleSize = width < 0 || height < 0 || width > 96 || height > 96 ? -2 : -1;
            break;
        case KIND_ALBUM:
            sampleSize = -3;
            break;
        default:
            throw new IllegalArgumentException();
        }
        final app.media4.ImageRequest result = buildSource(url, hasMediaId, kind, 1, sampleSize, false);
        return result;
    }
    
    private app.media4.ImageRequest buildSource(URL url, boolean hasMediaId, int kind, int orientation,
            int sampleSize, boolean cacheable)
    {
        // Example: media id flag set, kind 1, orientation 1 and sample size -2 give 0x10000 |
        // 0x1000 | 0x100 | 0xFE = 0x111FE. Negative markers are never above 64, so they pass the
        // cap and are stored as their low byte.
        int info = (hasMediaId ? 1 << 16 : 0)
        		| (kind & 0xf) << 12
                | (orientation & 0xf) << 8
                | (sampleSize > MAX_SAMPLE_SIZE ? 64 : sampleSize & 0xff) << 0;
        app.media4.ImageRequest result = new app.media4.ImageRequest(url, info, cacheable);
        return result;
    }
    
    /**
     * Decodes only the header, so outWidth and outHeight come back without allocating pixels.
     */
    private static Point readImageBounds(String path) throws IOException
    {
    	Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, options);
    	return new Point(options.outWidth, options.outHeight);
    }
    
    /**
     * Picks the content URI and thumbnail kind from the packed kind, finds the media id, then
     * fetches the thumbnail or album art. Sample size -1 asks for MICRO_KIND and any other
     * negative marker for MINI_KIND; albums use no content URI and thumbnail kind -1.
     */
    private DecodedImage decodeThumbnail(app.media4.ImageRequest source, BitmapFactory.Options options,
            Context context) throws IOException
    {
        URL url = source.getUrl();
        
        // Unpack sample size, orientation, media kind and the media id flag from the source info
        int sourceIndex = source.getIndex();
        int sampleSize = (byte)(sourceIndex >>> 0 & 0xff);
        int orientation = (byte)(sourceIndex >>> 8 & 0xf);
        int kind = (byte)(sourceIndex >>> 12 & 0xf);
        boolean hasMediaId = (sourceIndex & 1 << 16) != 0;
        ContentResolver contentResolver = context.getContentResolver();
        Bitmap result;
        int thumbnailKind;
        Uri mediaUri;
        switch (kind)
        {
        case KIND_IMAGE:
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            thumbnailKind = sampleSize != -1
                    ? MediaStore.Images.Thumbnails.MINI_KIND
                    : MediaStore.Images.Thumbnails.MICRO_KIND;
            break;
        case KIND_VIDEO:
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            thumbnailKind = sampleSize != -1
                    ? MediaStore.Video.Thumbnails.MINI_KIND
                    : MediaStore.Video.Thumbnails.MICRO_KIND;
            break;
        case KIND_ALBUM:
            mediaUri = null;
            thumbnailKind = -1;
            break;
        default:
            throw new FileNotFoundException();
        }
        long mediaId;
        // The id comes from the "id" parameter when the flag is set; otherwise it is looked up by
        // the "p" path in the MediaStore table for the kind.
        if (hasMediaId)
        {
            mediaId = source.getUrl().getQueryInt("id", -1);
        }
        else
        {
            String path = url.getQueryParam("p");
            mediaId = queryMediaId(path, mediaUri, contentResolver);
        }
        // A missing id, whether absent from the URL (default -1) or not found by path, ends as
        // FileNotFoundException.
        if (mediaId == -1)
        	throw new FileNotFoundException();
        switch (kind)
        {
        case KIND_IMAGE:
            result = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaId,
                    thumbnailKind, options);
            break;
        case KIND_VIDEO:
            result = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mediaId,
                    thumbnailKind, options);
            break;
        case KIND_ALBUM:
            result = loadAlbumArt(contentResolver, mediaId, thumbnailKind, options);
            break;
        default:
        	result = null;
        }
        if (result != null)
        {
            // Thumbnails never get the full-size flag that decodeFile sets for sample size 1.
            return new DecodedImage(result, orientation, false, sourceIndex);
        }
        else
        {
            throw new FileNotFoundException(url.toString());
        }
    }

    /**
     * Plans a mini-thumbnail decode (marker -2) for a media-store URL, always flagged as carrying
     * a media id so decodeThumbnail reads the "id" parameter. The kind comes from the path's
     * second character: a path starting "/v" gives video, anything else image. The "o" parameter
     * in degrees maps 90, 180 and 270 to EXIF ROTATE_90 (6), ROTATE_180 (3) and ROTATE_270 (8);
     * other values keep ORIENTATION_NORMAL.
     */
    private app.media4.ImageRequest buildMediaStoreSource(URL url, int width, int height) throws IOException
    {
        String path = url.getPath();
        
        // Process and translate any orientation, if present
        int kind = path.charAt(1) == 'v'
                ? KIND_VIDEO
                : KIND_IMAGE;
        int orientationQuery = url.getQueryInt("o", 0);
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (orientationQuery != 0)
        {
            switch (orientationQuery)
            {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            }
        }
        final app.media4.ImageRequest result =
                buildSource(url, true, kind, orientation, -2, false);
        return result;
    }
    
    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest source, Context context)
                throws IOException
    {
        final Options options = request.getBitmapOptions();
        // The low byte is read as signed, e.g. 0xFE becomes -2 and selects a thumbnail, 4 selects
        // a file decode with sample size 4, and 0, which none of this class's planners produce,
        // fails.
        byte sourceIndex = (byte) (source.getIndex() >>> 0 & 0xff);
        if (sourceIndex < 0)
            return decodeThumbnail(source, options, context);
        if (sourceIndex > 0)
            return decodeFile(source, options, context);
        throw new FileNotFoundException(source.getUrl().toString());
    }
    
    /**
     * Dispatches on scheme: asset URLs for videos, albums or anything with an "id" go to the
     * thumbnail planner, while path-only image assets are planned by size; an unknown scheme
     * throws FileNotFoundException.
     */
    @Override
    public app.media4.ImageRequest resolve(URL url, int width, int height) throws IOException
    {
    	app.media4.ImageRequest result = null;
    	
    	final String scheme = url.getScheme();
    	if (scheme.equals("media-store"))
    	{
    		result = buildMediaStoreSource(url, width, height);
    	}
        else if (scheme.equals("asset"))
        {
            int kind = getMediaKind(url);
            boolean hasMediaId = url.getQueryParam("id") != null;
            result = kind == KIND_VIDEO
                    || kind == KIND_ALBUM
                    || hasMediaId
                    ? buildAssetSource(url, width, height, kind, hasMediaId)
                    : buildAssetPathSource(url, width, height);
        }
    	else if (scheme.equals("file"))
    	{
            result = buildFileSource(url, width, height);
        }
        else
        {
            throw new FileNotFoundException(url.toString());
        }

        return result;
    }
    
    @Override
    public boolean isAsync()
    {
        return false;
    }

    /**
     * Plans a path-based image asset. Size and orientation come from "w", "h" and "o" when present
     * and from the file otherwise, and the size is swapped for orientations 5 to 8. An unspecified
     * target, or one equal to the oriented source size, decodes at full size and is cacheable.
     */
    public app.media4.ImageRequest buildAssetPathSource(URL url, int width, int height) throws IOException
    {
        String path = url.getQueryParam("p");
        
        // Process and translate sizes and orientation, if present
        int sourceWidth = url.getQueryInt("w", -1);
        int sourceHeight = url.getQueryInt("h", -1);
        int exifOrientation = url.getQueryInt("o", -1);
        
        if (sourceWidth == -1 || sourceHeight == -1)
        {
            // Read the size from the file when the URL does not carry it
            Point size = readImageBounds(path);
            sourceWidth = size.x;
            sourceHeight = size.y;
        }

        // Read the orientation from the file when the URL does not carry it
        if (exifOrientation == -1)
            exifOrientation = readOrientation(path);

        // If the source is rotated, take its size with the same orientation
        if (exifOrientation >= 5 && exifOrientation <= 8)
        {
            int temp = sourceWidth;
            sourceWidth = sourceHeight;
            sourceHeight = temp;
        }

        // If requested sizes are unspecified, or if the target size matches the source,
        // no processing (sizing and/or orientation) is required
        if (width < 0 || height < 0 || width == sourceWidth && height == sourceHeight)
            return buildSource(url, false, 0, exifOrientation, 1, true);

        // Small targets use thumbnails; larger ones are sampled according to the maximum scaling required
        int sampleSize = -1;
        // Targets within 768x576 use MediaStore thumbnails: -1 (micro) when both sides are at most
        // 96, else -2 (mini), e.g. 640x480 gives -2.
        if (width <= 768 && height <= 576)
        {
            if (width > 96 || height > 96)
                sampleSize = -2;
        }
        else
        {
            // Larger targets get the smallest power of two not below the larger ratio, e.g.
            // 4000x3000 into 1000x500 gives max(4, 6) = 6, so 8; sizes above 64 are stored as 64
            // by buildSource.
            int maxFactor = Math.max(sourceWidth / width, sourceHeight / height);
            for (sampleSize = 1; sampleSize < maxFactor; sampleSize *= 2);
        }

        // Build the request source
        final app.media4.ImageRequest result = buildSource(url, false, 0, exifOrientation,
                sampleSize, sampleSize == 1);
        return result;
    }

    /**
     * Plans a plain file URL: orientation and bounds are always read from the file, and, unlike
     * asset paths, no thumbnail markers are used, so any resize is a power-of-two sampled decode.
     */
    public app.media4.ImageRequest buildFileSource(URL url, int width, int height) throws IOException
    {
        String path = url.getPath();

        // Read the orientation tag
        int orientation = readOrientation(path);

        // If the source is rotated, take its size with the same orientation
        int sourceWidth, sourceHeight;
        Point size = readImageBounds(path);
        sourceWidth = size.x;
        sourceHeight = size.y;

        if (orientation >= 5 && orientation <= 8)
        {
            int temp = sourceWidth;
            sourceWidth = sourceHeight;
            sourceHeight = temp;
        }

        // If requested sizes are unspecified, or if the target size matches the source,
        // no processing (sizing and/or orientation) is required
        if (width < 0 || height < 0 || width == sourceWidth && height == sourceHeight)
            return buildSource(url, false, 0, orientation, 1, true);

        // Set the sample size according to the maximum scaling required
        int sampleSize;
        // E.g. an oriented 3000x4000 source into 1000x1000 gives max(3, 4) = 4, so sample size 4
        // and a non-cacheable request.
        int maxFactor = Math.max(sourceWidth / width, sourceHeight / height);
        for (sampleSize = 1; sampleSize < maxFactor; sampleSize *= 2);

        // Build the request source
        final app.media4.ImageRequest result = buildSource(url, false, 0, orientation,
                sampleSize, sampleSize == 1);
        return result;
    }
}
