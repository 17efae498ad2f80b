/*
 * Base class for one kind of media. A subclass names its type and supplies the view factories, the
 * SourceItemHandler for a folder source and its file extensions. It can also override defaults
 * such as availability, thumbnail loading, priority and category. The string from getType is the
 * key under which MediaTypePluginManager registers the plugin, and getMetadataType switches on it.
 * createThumbnailViews bundles the seven view factories into one RangeUtils for a screen, and the
 * supported-types lookup reads system information from the Controller singleton.
 */
package media.plugin;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.systeminformation.model.MediaInfo;
import com.gallavio.systeminformation.model.SupportedTypes;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Storage;
import com.gallavio.util.TupleUtils;

import app.display.BaseScreen;

import app.localization.MessageResolver;

import views.RangeUtils;

import java.io.File;
import java.util.List;

import app.mediametadata.MetadataQuery;

public abstract class MediaTypePlugin implements MetadataQuery{
    public abstract boolean canShare();
    public abstract boolean canEdit();
    public abstract boolean canDelete();
    public abstract File getCacheDir();
    public abstract ThumbnailView createGridView(BaseScreen controller);
    public abstract ThumbnailView createListView(BaseScreen controller);
    public abstract ThumbnailView createDetailView(BaseScreen controller);
    public abstract ThumbnailView createCompactView(BaseScreen controller);
    public abstract ThumbnailView createSmallView(BaseScreen controller);
    public abstract ThumbnailView createLargeView(BaseScreen controller);
    public abstract ThumbnailView createPreviewView(BaseScreen controller);
    public abstract Object getMetadata(Record item);
    public abstract OpenItemScreenController getActionHandler();
    public abstract SourceItemHandler createMediaSource(FolderSource folderSource,Storage storage);
    /**
     * Return exactly noSupportedTypes, not some other empty array, to act as the fallback type in
     * MediaTypePluginManager.findTypeFor, which compares by identity.
     */
    public abstract String[] getSupportedExtensions();
    public boolean isAvailable(){
        return true;
    }
    public abstract Object getSourceKey();

    @Override
    public List<QueryRow> queryRelations(Record item,String fields,MessageResolver resolver){
        return TupleUtils.buildFileTuples(item,resolver);
    }

    public abstract String getType();
    public abstract String getPluginName();

    public String getDescription(){
        return "";
    }

    /**
     * By default there is no key resolver, so callers must handle a null result.
     */
    public ContentKeyResolver createKeyResolver(Controller controller,Object key){
        return null;
    }

    /**
     * By default the whole check goes to Storage.resizeImageUri, while loading from a path stays
     * off unless a subclass overrides it.
     */
    public boolean canLoadThumbnail(Storage storage,Uri uri,int width,int height,ScaleFactor factor){
        return storage.resizeImageUri(uri,width,height,factor);
    }

    public boolean canLoadThumbnailFromPath(Storage storage,String path,int width,int height,ScaleFactor factor,Context context){
        return false;
    }

    public boolean hasDefaultThumbnail(){
        return false;
    }

    /**
     * The Cast MediaMetadata type that a cast of this media announces: PHOTO (4) for pictures,
     * MOVIE (1) for videos, MUSIC_TRACK (3) for audio, GENERIC (0) otherwise.
     */
    public int getMetadataType(){
        // getType must not return null, because a switch on a null String throws
        // NullPointerException.
        switch(getType()){
            case "picture": return 4;
            case "video": return 1;
            case "audio": return 3;
            default: return 0;
        }
    }

    /**
     * Whether a cast of this media shows an image of the item (pictures and videos).
     */
    public boolean hasImage(){
        // True for "picture" (4) and "video" (1); "audio" (3) and any other type give false.
        return getMetadataType()==4||getMetadataType()==1;
    }

    /**
     * The name under which analytics reports items of this media: its type.
     */
    public String getAnalyticsName(){
        return getType();
    }

    /**
     * Each getter of the returned RangeUtils calls the matching abstract factory with the captured
     * screen on every call. Nothing is cached here, so whether a view is reused is up to the
     * subclass.
     */
    public RangeUtils createThumbnailViews(BaseScreen screen){
        RangeUtils ownerCallback=new RangeUtils(){
            @Override
            public ThumbnailView getSmallView(){
                return createSmallView(screen);
            }

            @Override
            public ThumbnailView getPreviewView(){
                return createPreviewView(screen);
            }

            @Override
            public ThumbnailView getGridView(){
                return createGridView(screen);
            }

            @Override
            public ThumbnailView getListView(){
                return createListView(screen);
            }

            @Override
            public ThumbnailView getDetailView(){
                return createDetailView(screen);
            }

            @Override
            public ThumbnailView getLargeView(){
                return createLargeView(screen);
            }

            @Override
            public ThumbnailView getCompactView(){
                return createCompactView(screen);
            }
        };
        return ownerCallback;
    }

    public boolean hasCustomPreview(){
        return false;
    }

    public int getPriority(){
        return -1;
    }

    public String getCategory(){
        return null;
    }

    protected SystemInformation getSystemInformation(){
        return Controller.getInstance().getSystemInformation();
    }

    public Object getExtraData(){
        return null;
    }

    /**
     * Identity marker meaning the plugin has no extensions of its own; findTypeFor compares
     * against this exact array.
     */
    public static String[] noSupportedTypes=new String[0];

    /**
     * Null when the controller has no system information or it has no media info, so callers must
     * handle null.
     */
    protected SupportedTypes getSupportedTypes(){
        SystemInformation systemInformation=getSystemInformation();
        if(systemInformation==null){
            return null;
        }else{
            MediaInfo mediaInfo=systemInformation.getMediaInfo();
            return mediaInfo==null?null:mediaInfo.getSupportedtypes();
        }
    }
}
