/*
 * Gives the folder-list base class two bucket queries, one over the image URIs and one over the
 * video URIs. Both read the bucket id and bucket display name columns.
 */
package app.watchfolder;

import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaSource;
import com.gallavio.client.source.AbstractFolderList;
import com.gallavio.client.source.WatchFolderHandler;

import java.util.Vector;

public class WatchFolderSource extends AbstractFolderList {

    private final Context context;

    public WatchFolderSource(WatchFolderHandler settings, Context context) {
        super(settings);
        this.context = context;
    }

    @Override
    protected Vector<WatchFolderBucketProvider> getGroups() {
        // Makes new query objects on every call; nothing is cached here.
        Vector<WatchFolderBucketProvider> providers = new Vector<>();
        providers.add(new WatchFolderBucketQuery(context, MediaSource.getImageUris(), MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        providers.add(new WatchFolderBucketQuery(context, MediaSource.getVideoUris(), MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        return providers;
    }




}
