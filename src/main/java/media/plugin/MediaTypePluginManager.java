/*
 * Static registry that finds a MediaTypePlugin by its type string and passes type-specific work to
 * it. registerPlugin stores a plugin under its getType value, and every lookup reads that one map,
 * so plugins must be registered before types are resolved. Records are matched through their
 * media_type column, and file paths through their extension or a fallback plugin.
 */
package media.plugin;

import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Storage;

import app.dialog.PlatformLocator;

import app.display.BaseScreen;

import views.MyConnectionsView;

import views.RangeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mediametadata.MetadataQuery;

public class MediaTypePluginManager{
    /**
     * A HashMap, so the order in which findTypeFor visits plugins is unspecified.
     */
    static final Map<String,MediaTypePlugin> plugins=new HashMap<>();

    /**
     * The returned lambda turns each feature string into that type's view set; for an unregistered
     * type it logs an error and returns null.
     */
    public static MyConnectionsView createStreamProvider(BaseScreen initialScreen){
        return feature->createViewsFor(initialScreen,feature);
    }

    /**
     * The type must be registered, because the result of getPlugin is used directly.
     */
    public static SourceItemHandler createSource(String type,FolderSource folderSource,Storage storage){
        return getPlugin(type).createMediaSource(folderSource,storage);
    }

    /**
     * Extensions match case-insensitively among allowed plugins, so "IMG.JPG" finds a plugin that
     * lists "jpg". If nothing matches, an allowed plugin with noSupportedTypes is used. If several
     * plugins share an extension, or several are fallbacks, the result depends on map order.
     * allowedTypes must be non-null.
     */
    public static String findTypeFor(String pathString,List<String> allowedTypes){
        if(pathString==null){
            return null;
        }
        String extension=PlatformLocator.getNameParser().getExtension(pathString);
        // A plugin without own extensions is used when no other plugin matches
        MediaTypePlugin fallbackPlugin=null;
        for(MediaTypePlugin plugin:plugins.values()){
            if(!allowedTypes.contains(plugin.getType())){
                continue;
            }
            if(plugin.getSupportedExtensions()==MediaTypePlugin.noSupportedTypes){
                fallbackPlugin=plugin;
            }else{
                for(String supportedExtension:plugin.getSupportedExtensions()){
                    if(supportedExtension.equalsIgnoreCase(extension)){
                        return plugin.getType();
                    }
                }
            }
        }

        return fallbackPlugin!=null?fallbackPlugin.getType():null;
    }

    /**
     * record must be non-null, and its media_type must name a registered plugin.
     */
    public static File getCacheDirFor(Record record){
        return findPluginFor(record).getCacheDir();
    }

    public static String getPluginName(String type){
        if(type==null){
            return null;
        }
        MediaTypePlugin mediaTypePlugin=getPlugin(type);
        return mediaTypePlugin!=null?mediaTypePlugin.getPluginName():null;
    }

    /**
     * The SAPI collection that the type's items come from; null for an unknown type or one that
     * names none.
     */
    public static String getOrigin(String type){
        MediaTypePlugin plugin=getPlugin(type);
        return plugin!=null?plugin.getCategory():null;
    }

    /**
     * A null or unregistered type gives null.
     */
    public static MediaTypePlugin getPlugin(String mediaType){
        return mediaType==null?null:plugins.get(mediaType);
    }

    public static MediaTypePlugin findPluginFor(Record record){
        if(record==null){
            return null;
        }else{
            int col=record.columnIndex("media_type");
            String mediaType=record.getString(col);
            return getPlugin(mediaType);
        }
    }

    /**
     * Same lookup as findPluginFor, returned as a MetadataQuery; it can be null.
     */
    public static MetadataQuery getPluginFor(Record record){
        return findPluginFor(record);
    }

    private static String noPluginMessage(String feature){
        return "Cannot find plugin for type: "+feature;
    }

    private static RangeUtils createViewsFor(BaseScreen initialScreen,String feature){
        MediaTypePlugin plugin=getPlugin(feature);
        if(plugin!=null){
            return plugin.createThumbnailViews(initialScreen);
        }
        // The message is passed as a supplier rather than as a built string.
        AppLogger.errorWith("MediaTypePluginManager",()->noPluginMessage(feature));
        return null;
    }

    /**
     * A later plugin with the same type replaces the earlier one.
     */
    public static void registerPlugin(MediaTypePlugin plugin){
        plugins.put(plugin.getType(),plugin);
    }
}
