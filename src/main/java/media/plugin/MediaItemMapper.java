/*
 * Copies a media item into a storage Record, column by column, for the SourceItemHandler contract.
 * handleItem fills a record from an Item as a new row. handleItemChange fills it from a
 * PayloadItem's MediaItem2 and compares it against the previous row when one is given. createView
 * refreshes the remote URL and the thumbnail and preview paths, then returns a PlaybackInfo. Both
 * fill paths call the same write helpers in the same order, and each helper looks up columns by
 * name on the target record. The two formats read from Storage at construction are passed to every
 * ThumbnailUtil call.
 */
package media.plugin;

import app.media3.MediaItem2;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.upload.model.ClientProperty;
import com.gallavio.util.MediaFolder;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailUtil;
import com.gallavio.util.Storage;

import json.JsonArray;

import java.util.List;

public class MediaItemMapper implements SourceItemHandler{
    /**
     * Turns a folder guid into its local row id in writeOriginInfo; when it is null,
     * parent_folder_id is set to -1.
     */
    private final FolderSource source;
    protected final MediaFolder thumbnailFormat;
    protected final MediaFolder previewFormat;

    public MediaItemMapper(FolderSource source, Storage storage){
        this.source=source;
        this.thumbnailFormat=storage.getThumbnailSize();
        this.previewFormat=storage.getPreviewSize();
    }

    /**
     * writeEtags stores index 0 as the thumbnail etag and index 1 as the preview etag, so the
     * returned array needs at least two entries.
     */
    private String[] computeThumbnailPaths(Thumbnail[] thumbnails){
        return ThumbnailUtil.getEtags(thumbnails,thumbnailFormat,previewFormat);
    }

    /**
     * Remote thumbnail and preview URLs under the given base, indexed like computeThumbnailPaths;
     * handleItem passes an empty base, and the other callers pass the item's source id.
     */
    private String[] computeThumbnailPathsFor(Thumbnail[] thumbnails,String url){
        return ThumbnailUtil.getUrls(thumbnails,thumbnailFormat,previewFormat,url);
    }

    private boolean isLocalPath(String path){
        return path!=null&&(path.startsWith("file://")||path.startsWith("/"));
    }

    /**
     * A null list leaves client_properties as it was; otherwise the list's toString is stored. An
     * IllegalArgumentException from the lookup or the write is swallowed, so records without this
     * column still map.
     */
    private void writeClientProperties(Record record,List<ClientProperty> clientProperties){
        if(clientProperties!=null){
            try{
                int col=record.columnIndex("client_properties");
                record.putString(col,clientProperties.toString());
            }catch(IllegalArgumentException e){
                //ignore
            }
        }
    }

    /**
     * Same as writeClientProperties, but for the JSON array of a MediaItem2, which is stored in
     * its toString form.
     */
    private void writeClientPropertiesFromMeta(Record record,JsonArray clientProperties){
        if(clientProperties!=null){
            try{
                int col=record.columnIndex("client_properties");
                record.putString(col,clientProperties.toString());
            }catch(IllegalArgumentException e){
                //ignore
            }
        }
    }

    /**
     * The item's date goes to both last_modified and remote_last_update, so the two match after
     * every mapping.
     */
    private void writeDates(Record record,long creationDate,long modificationDate,long date,long uploadedDate){
        int col;
        col=record.columnIndex("creation_date");
        record.putLong(col,creationDate);
        col=record.columnIndex("modification_date");
        record.putLong(col,modificationDate);
        col=record.columnIndex("last_modified");
        record.putLong(col,date);
        col=record.columnIndex("remote_last_update");
        record.putLong(col,date);
        col=record.columnIndex("uploaded");
        record.putLong(col,uploadedDate);
    }

    /**
     * Sets item_remote_dirty to 1 when the content changed. It compares etags if both exist,
     * otherwise size against the old row, otherwise it writes 0. Example: old etag "a" and new "b"
     * give 1; a null new etag with old size 100 and new size 120 gives 1; no old row gives 0.
     * oldRecord is read with column indexes taken from record, so both must share one column
     * layout.
     */
    private void writeEtags(Record record,Record oldRecord,long size,String itemEtag,String[] pathAndThumb){
        int col;
        long dirty;
        String oldItemEtag=null;
        String oldThumbnailEtag=null;
        String oldPreviewEtag=null;
        if(oldRecord!=null){
            col=record.columnIndex("item_etag");
            oldItemEtag=oldRecord.getString(col);
            col=record.columnIndex("thumbnail_etag");
            oldThumbnailEtag=oldRecord.getString(col);
            col=record.columnIndex("preview_etag");
            oldPreviewEtag=oldRecord.getString(col);
        }
        boolean updateThumbnails=false;
        boolean updatePreview=false;
        String itemPath="";
        // A null entry never causes a cached path to be cleared below, because the comparisons
        // need both values.
        String thumbnailPath=pathAndThumb[0];
        String previewPath=pathAndThumb[1];
        if(itemEtag!=null&&oldItemEtag!=null){
            dirty=itemEtag.equals(oldItemEtag)?0:1;
        }else if(oldRecord!=null){
            // The old size comes back as a Long; a null old size counts as unchanged and gives 0.
            Long oldSize=oldRecord.getLong(record.columnIndex("size"));
            if(oldSize!=null){
                dirty=oldSize.longValue()!=size?1:0;
            }else{
                dirty=0;
            }
        }else{
            dirty=0;
        }
        // The cached thumbnail is treated as stale only when both etags exist and differ; a
        // missing old or new etag keeps the cached path.
        if(thumbnailPath!=null&&oldThumbnailEtag!=null){
            updateThumbnails=!thumbnailPath.equals(oldThumbnailEtag);
        }
        if(previewPath!=null&&oldPreviewEtag!=null){
            updatePreview=!previewPath.equals(oldPreviewEtag);
        }
        col=record.columnIndex("item_etag");
        record.putString(col,itemEtag);
        col=record.columnIndex("thumbnail_etag");
        record.putString(col,thumbnailPath);
        col=record.columnIndex("preview_etag");
        record.putString(col,previewPath);
        col=record.columnIndex("item_remote_dirty");
        record.putLong(col,dirty);
        // Local paths are cleared so that changed content gets fetched again
        if(oldRecord==null){
            // A new row starts with item_path set to the empty itemPath and with no cached
            // thumbnail or preview path.
            col=record.columnIndex("item_path");
            record.putString(col,itemPath);
            col=record.columnIndex("thumbnail_path");
            record.putString(col,"");
            col=record.columnIndex("preview_path");
            record.putString(col,"");
        }else{
            if(updateThumbnails){
                col=record.columnIndex("thumbnail_path");
                record.putString(col,"");
            }
            if(updatePreview){
                col=record.columnIndex("preview_path");
                record.putString(col,"");
            }
        }
    }

    /**
     * Only a new row gets its sync flags set (synchronized 1, deleted, dirty_content and dirty 0);
     * for an existing row these columns keep whatever the record already holds.
     */
    private void writeSyncFlags(Record record,Record oldRecord){
        int col;
        if(oldRecord==null){
            col=record.columnIndex("synchronized");
            record.putLong(col,1);
            col=record.columnIndex("deleted");
            record.putLong(col,0);
            col=record.columnIndex("dirty_content");
            record.putLong(col,0);
            col=record.columnIndex("dirty");
            record.putLong(col,0);
        }
    }

    /**
     * guid is written only for a non-null key, so a null key leaves that column as it was; both
     * handlers pass null as contentType, so mime is stored as null.
     */
    private void writeBasicInfo(Record record,String name,String contentType,long size,String key){
        int col;
        col=record.columnIndex("name");
        record.putString(col,name);
        if(key!=null){
            col=record.columnIndex("guid");
            record.putString(col,key);
        }
        col=record.columnIndex("mime");
        record.putString(col,contentType);
        col=record.columnIndex("size");
        record.putLong(col,size);
    }

    /**
     * parent_folder_id is the id that source finds for folderKey, or -1 when the key is blank or
     * there is no source. favorite is stored as 1 or 0. origin, favorite and owner are skipped if
     * their lookup or write throws IllegalArgumentException, but media_type has no such guard, so
     * its failure propagates.
     */
    private void writeOriginInfo(Record record,String folderKey,String origin,String mediaType,boolean favorite,String owner){
        int col;
        if(StringUtil.isNotBlank(folderKey)&&source!=null){
            col=record.columnIndex("parent_folder_id");
            record.putLong(col,source.findIdByGuid(folderKey));
        }else{
            col=record.columnIndex("parent_folder_id");
            record.putLong(col,-1L);
        }
        try{
            col=record.columnIndex("origin");
            record.putString(col,origin);
        }catch(IllegalArgumentException e){
            //ignore
        }
        col=record.columnIndex("media_type");
        record.putString(col,mediaType);
        long value=favorite?1L:0L;
        try{
            col=record.columnIndex("favorite");
            record.putLong(col,value);
        }catch(IllegalArgumentException e){
            //ignore
        }
        try{
            col=record.columnIndex("owner");
            record.putString(col,owner);
        }catch(IllegalArgumentException e){
            //ignore
        }
    }

    /**
     * A blank status counts as "U", and any unlisted letter, for example "X", throws
     * IllegalArgumentException. Both handlers call this after the basic, sync, etag, URL and date
     * columns, so those are already written when it throws, while origin and client properties are
     * not.
     */
    private void writeUploadStatus(Record record,String status){
        int col;
        long value;
        if(StringUtil.isBlank(status)||"U".equals(status)){
            value=2;
        }else if("V".equals(status)){
            value=4;
        }else if("A".equals(status)){
            value=8;
        }else if("C".equals(status)){
            value=6;
        }else if("I".equals(status)){
            value=5;
        }else if("F".equals(status)){
            value=9;
        }else{
            throw new IllegalArgumentException("Unknown status: "+status);
        }
        col=record.columnIndex("upload_content_status");
        record.putLong(col,value);
    }

    /**
     * Index 0 of the computed URLs goes to the thumbnail column and index 1 to the preview column.
     */
    private void writeRemoteUrls(Record record,String itemUrl,String[] pathAndThumbUrl){
        int col;
        col=record.columnIndex("item_remote_url");
        record.putString(col,itemUrl);
        col=record.columnIndex("thumbnail_remote_url");
        record.putString(col,pathAndThumbUrl[0]);
        col=record.columnIndex("preview_remote_url");
        record.putString(col,pathAndThumbUrl[1]);
    }

    @Override
    public void handleItem(Record record, Item item){
        String name=item.getName();
        String mime=null;
        long size=item.getSize();
        String etag=item.getEtag();
        Thumbnail[] thumbnails=item.getThumbnails();
        String status=item.getStatus();
        String itemUrl=item.getUrl();
        long creationDate=item.getCreationdate();
        long modificationDate=item.getModificationdate();
        long date=item.getDate();
        long uploadedDate=item.getUploadeddate();
        String folderKey=String.valueOf(item.getFolderId());
        String origin=item.getOrigin().getName();
        String mediaType=item.getMediatype().getValue();
        boolean favorite=item.isFavorite();
        String owner=item.getUserid();
        List<ClientProperty> clientProperties=item.getClientProperties();
        writeBasicInfo(record,name,mime,size,String.valueOf(item.getGuid()));
        writeSyncFlags(record,null);
        writeEtags(record,null,size,etag,computeThumbnailPaths(thumbnails));
        writeRemoteUrls(record,itemUrl,computeThumbnailPathsFor(thumbnails,""));
        writeDates(record,creationDate,modificationDate,date,uploadedDate);
        writeUploadStatus(record,status);
        writeOriginInfo(record,folderKey,origin,mediaType,favorite,owner);
        writeClientProperties(record,clientProperties);
    }

    @Override
    public PlaybackInfo createView(Record record,Record oldRecord,PayloadItem payloadItem){
        int col;
        MediaItem2 item=payloadItem.getPayload();
        // The PlaybackInfo is built from the MediaItem2 alone and does not depend on the record
        // writes that follow.
        PlaybackInfo info=PlaybackInfo.fromMediaItem(item);
        // Built the same way as in handleItemChange, so both methods store the same
        // item_remote_url for an item.
        String itemUrl=StringUtil.concatNonEmpty(item.getSourceId(),item.getUrl());
        String[] pathAndThumbUrl=computeThumbnailPathsFor(item.getThumbnails(),item.getSourceId());
        int thumbPathCol=record.columnIndex("thumbnail_path");
        int previewPathCol=record.columnIndex("preview_path");
        int itemUriCol=record.columnIndex("item_uri");
        record.putString(itemUriCol,oldRecord.getString(itemUriCol));
        // Paths of locally stored files are kept
        if(!isLocalPath(oldRecord.getString(thumbPathCol))){
            if(pathAndThumbUrl[0]!=null){
                col=thumbPathCol;
                String value=pathAndThumbUrl[0];
                record.putString(col,value);
            }else{
                col=thumbPathCol;
                record.putString(col,"");
            }
        }
        if(!isLocalPath(oldRecord.getString(previewPathCol))){
            if(pathAndThumbUrl[1]!=null){
                col=previewPathCol;
                String value=pathAndThumbUrl[1];
                record.putString(col,value);
            }else{
                col=previewPathCol;
                record.putString(col,"");
            }
        }
        col=record.columnIndex("item_remote_url");
        record.putString(col,itemUrl);
        return info;
    }

    /**
     * The guid is the server item's id. With a null oldRecord this behaves like a fresh insert.
     */
    @Override
    public void handleItemChange(Record record,Record oldRecord,PayloadItem payloadItem){
        MediaItem2 item=payloadItem.getPayload();
        String name=item.getName();
        String mime=null;
        long size=item.getSize();
        String guid=item.getId();
        String itemEtag=item.getEtag();
        Thumbnail[] thumbnails=item.getThumbnails();
        String status=item.getStatus();
        String itemUrl=StringUtil.concatNonEmpty(item.getSourceId(),item.getUrl());
        long creationDate=item.getCreationDate();
        long modificationDate=item.getModificationDate();
        long date=item.getDate();
        long uploadedDate=item.getUploaded();
        String folderKey=item.getFolder();
        String origin=item.getOriginName();
        String mediaType=item.getMediaType();
        boolean favorite=item.isFavorite();
        String owner=item.getUserId();
        JsonArray clientProperties=item.getClientProperties();
        writeBasicInfo(record,name,mime,size,guid);
        // With an existing oldRecord the sync flags are left untouched, and writeEtags compares
        // against it to set item_remote_dirty and to clear stale cached thumbnail and preview
        // paths.
        writeSyncFlags(record,oldRecord);
        writeEtags(record,oldRecord,size,itemEtag,computeThumbnailPaths(thumbnails));
        writeRemoteUrls(record,itemUrl,computeThumbnailPathsFor(thumbnails,item.getSourceId()));
        writeDates(record,creationDate,modificationDate,date,uploadedDate);
        writeUploadStatus(record,status);
        writeOriginInfo(record,folderKey,origin,mediaType,favorite,owner);
        writeClientPropertiesFromMeta(record,clientProperties);
    }
}
