/*
 * A Notification subtype that adds nothing of its own; its constructor hands the handle, the
 * isCompnay flag and both property collections straight to Notification.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;

public class LibraryNotification extends Notification
{

    public LibraryNotification(long handle, boolean isCompnay, PropertyMap properties, @NonNull PropertySet properties2)
    {
        super(handle, isCompnay, properties, properties2);
    }
}
