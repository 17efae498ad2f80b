package com.altarel.realtimes;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;

/**
 * StoryUtil class to provide some useful methods to manipulate {@link Story} and {@link Intent}
 */

@SuppressWarnings("unused")
public class StoryUtil {

    /**
     * Gets the shared {@link MediaItem} from the given {@link Intent} if
     * {@link Intent#getAction()} is {@link Intent#ACTION_SEND}.
     * @param intent the intent to be queried for shared media item.
     * @return the {@link MediaItem} embedded into the intent.
     */
    public static MediaItem getSharedStoryVideo(@NonNull Intent intent){
        // Any action other than ACTION_SEND returns null.
        if(Intent.ACTION_SEND.equals(intent.getAction())) {
            Bundle b = intent.getBundleExtra("SharedStory");
            if (b != null) {
                // The bundle extra and the list inside it share the key "SharedStory". Only the
                // first item is returned; an empty list gives null.
                ArrayList<MediaItemProxy> proxies = (ArrayList<MediaItemProxy>) b.getSerializable("SharedStory");
                if (proxies != null && proxies.size() > 0) {
                    return MediaItem.fromProxy(proxies.get(0));
                }
            }
        }
        return null;
    }
}
