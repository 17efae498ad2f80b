/*
 * A Notification subclass that adds nothing and only passes its four constructor arguments to the
 * Notification constructor.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;

public class MediaNotification extends Notification {
    public MediaNotification(long l, boolean b, PropertyMap m, @NonNull PropertySet s) {
        super(l, b, m, s);
    }
}
