/*
 * Wraps an inner URL in a "vzw" URL and unwraps it again, and adds headers that describe the app
 * and hardware to requests. toVzwUrl encodes the full spec of a URL into the path of a vzw URL.
 * acceptsUrl claims URLs with that scheme. resolveDeviceUrl and toDeviceUrl decode the path back
 * into the inner URL before createStream or fetchItem use it. Every media-type support check
 * returns false.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.os.Build;

import app.media4.DeviceType;
import app.media4.ImageRequest;
import app.media4.PathEncoder;
import app.media4.UrlDecoder;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VerizonDevice extends Device
{
    public VerizonDevice(Context context)
    {
        // The "VZ_DEVICE" string passed here is also the host that toVzwUrl writes into its URLs.
        super(context, 128, "VZ_DEVICE", "Verizon", 0);
    }
    
    @Override
    public boolean acceptsUrl(URL url)
    {
        return ("vzw".equals(url.getScheme()));
    }
    
    @Override
    public Map<String, String> getHeaders(URL iurl)
    {
        // Four headers are added to the map the superclass returns, and put replaces any header of
        // the same name it already held.
        Map<String, String> headers = super.getHeaders(iurl);
        headers.put("User-Agent", getUserAgent());
        headers.put("X-Client-Platform", getFormFactor());
        headers.put("X-Client-Identifier", getManufacturerModel());
        headers.put("Accept", "*/*");
        return headers;
    }
    
    @Override
    public boolean supportsEntityType(MediaEntity entity)
    {
        return false;
    }
    
    @Override
    protected boolean supportsPhoto(MediaItem item)
    {
        return false;
    }
    
    @Override
    protected boolean supportsVideo(MediaItem mediaItem)
    {
        return false;
    }
    
    @Override
    protected boolean supportsAudio(MediaItem mediaItem)
    {
        return false;
    }
    
    @Override
    public ImageRequest createStream(URL iUrl, int width, int height,
                                     boolean crop)
    {
        URL t_url = resolveDeviceUrl(iUrl);
        // Width, height and crop are not read, so the request always targets the decoded inner
        // URL, whatever size is asked for.
        return new ImageRequest(t_url, 0, true);
    }
    
    @Override
    public void fetchItem(MediaItem mediaItem, int type,
                          HashMap<MediaProperty, Object> options, boolean metadataChanged, ItemResultCallback completion)
    {
        URL defaultUrl = mediaItem.getAssetUrl();
        // The type and options arguments are not read, and completion runs synchronously with only
        // the decoded asset URL.
        defaultUrl = resolveDeviceUrl(defaultUrl);
        
        HashMap<MediaProperty, Object> results = new HashMap<MediaProperty, Object>();
        results.put(MediaItem.assetUrl, defaultUrl);
        completion.onResult(this, results, false, null);
    }
    
    protected URL resolveDeviceUrl(URL url)
    {
        // Only the path is decoded, so the scheme and host of the vzw wrapper are discarded;
        // toVzwUrl puts the whole inner spec in that path.
        return new URL(UrlDecoder.decode(url.getPath()));
    }
    
    private static String getManufacturerModel()
    {
        return android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL;
    }
    
    private static String getFormFactor()
    {
        DeviceType deviceType = DeviceType.getInstance();
        // Tablet is checked first, so a device that reports both tablet and TV is sent as
        // "TABLET".
        if (deviceType.isTablet()) {
            return "TABLET";
        }
        
        return deviceType.isTv() ? "TV" : "HANDSET";
    }
    
    /** The application's label as the launcher shows it, or "" before the app state exists. */
    private static String getAppLabel()
    {
        android.content.Context context = com.altarel.IMP.ui.application.ApplicationState.getInstance().getApplicationContext();
        return context != null ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : "";
    }

    private static String getUserAgent()
    {
        StringBuilder builder = new StringBuilder();
        // Builds "label/5.1.3 (locale; Android release)/manufacturer/model", for example
        // "App/5.1.3 (en_US; Android 13)/Maker/Model1".
        builder.append(getAppLabel()).append("/5.1.3").append(" (")
               .append(Locale.getDefault().toString()).append("; Android ")
               .append(android.os.Build.VERSION.RELEASE).append(")/")
               .append(android.os.Build.MANUFACTURER).append("/")
               .append(android.os.Build.MODEL);
        
        return builder.toString();
    }
    
    public static URL toVzwUrl(URL url)
    {
        return new URL("vzw", "VZ_DEVICE", PathEncoder.encode(url.getSpec()));
    }
    
    public static URL toDeviceUrl(URL url)
    {
        // Decodes the same way as resolveDeviceUrl, but is static and cannot be overridden.
        return new URL(UrlDecoder.decode(url.getPath()));
    }
}
