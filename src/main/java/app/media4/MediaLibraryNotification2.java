/*
 * Notification type whose constructor passes the persistent id, the pending flag, the property map
 * and the non-null descriptor unchanged to Notification, adding no state of its own.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;

/**
 * A media library notification holder class
 */
public class MediaLibraryNotification2 extends Notification
{
    public MediaLibraryNotification2(
        long persistentId,
        boolean pending,
        PropertyMap properties,
        @NonNull final PropertySet descriptor)
    {
        super(persistentId, pending, properties, descriptor);
    }
}
