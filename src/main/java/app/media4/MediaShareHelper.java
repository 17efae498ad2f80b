/*
 * Builds Android share intents for media items and starts the system chooser with them. Each file
 * becomes a content Uri through FileProvider, using the package name plus ".RTFileProvider" as the
 * authority. shareItems goes through buildShareIntent, which picks single or multiple send and
 * derives a MIME type from the mix of photos and videos. shareSingleItem builds its own single-Uri
 * intent and adds a shared story bundle when the app config enables it. It also grants read access
 * on the Uri.
 */
package app.media4;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.resources.ResourceIds2;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.Set;

public final class MediaShareHelper
{
    @NonNull
    private static Intent buildShareIntent(Set<MediaEntity> itemsToShare, Activity activity)
    {
        // A null or empty set throws IllegalArgumentException, so callers must pass at least one
        // entity.
        if (itemsToShare == null || itemsToShare.size()==0)
            throw new IllegalArgumentException("ShareController: itemsToShare - null or empty");

        ArrayList<Uri> uris = new ArrayList<>();

        boolean isPhoto = false;
        boolean isVideo = false;
        for (Object o: itemsToShare)
        {
            MediaEntity me = (MediaEntity)o;
            // Entities that are neither photo nor video are skipped; the others are cast to
            // MediaItem to reach their asset file.
            if (me.isPhoto() || me.isVideo())
            {
                uris.add(FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".RTFileProvider",
                        ((MediaItem) me).getAssetUrl().toFile()));
                isVideo |= me.isVideo();
                isPhoto |= me.isPhoto();
            }
        }

        Intent shareIntent = new Intent();

        // Exactly one Uri uses ACTION_SEND with a single stream extra; zero or several use
        // ACTION_SEND_MULTIPLE with a list.
        if (uris.size()==1)
        {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        else
        {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        String type = isPhoto && isVideo ? "*/*" : isPhoto ? "image/*" : "video/*";
        shareIntent.setTypeAndNormalize(type);

        return shareIntent;
    }

    public static void shareSingleItem(MediaEntity itemToShare, RealTimesGroup eventObject, String title, Activity activity)
    {
        String packageName = activity.getPackageName();
        String providerName = packageName + ".RTFileProvider";
        // The entity is cast to MediaItem to reach its asset file, and the Uri comes from the same
        // provider authority that buildShareIntent uses.
        Uri uri = FileProvider.getUriForFile(activity, providerName, ((MediaItem) itemToShare).getAssetUrl().toFile());

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (AppConfigHolder.getAppConfig().isSharedStoryEnabled()) {
            addSharedStory((MediaItem) itemToShare, eventObject, title, shareIntent);
        }
        shareIntent.setTypeAndNormalize("video/*");
        // Putting the Uri in ClipData together with FLAG_GRANT_READ_URI_PERMISSION makes the read
        // grant cover that Uri for the receiving app.
        shareIntent.setClipData(ClipData.newRawUri("", uri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(ResourceIds2.shareChooserTitle)));
    }

    private static void addSharedStory(MediaItem itemToShare, RealTimesGroup eventObject, String title,
                                       Intent shareIntent) {
        // The item is wrapped as a one-element ArrayList of proxies under the key "SharedStory"
        // inside a nested Bundle; putSerializable needs the list contents to be Serializable.
        MediaItemProxy proxy = itemToShare.toMediaItemProxy();
        ArrayList<MediaItemProxy> list = new ArrayList<>(1);
        list.add(proxy);
        Bundle bundle = new Bundle();
        bundle.putSerializable("SharedStory", list);
        shareIntent.putExtra("SharedStory", bundle);
    }

    public static void shareItems(Set<MediaEntity> itemsToShare,  Activity activity)
    {
        // The IllegalArgumentException from buildShareIntent propagates before any activity is
        // started.
        Intent shareIntent = buildShareIntent(itemsToShare, activity);
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(ResourceIds2.shareChooserTitle)));
    }
}
