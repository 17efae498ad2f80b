package access;

/**
 * Whether the user has granted the app access to the device's pictures and videos, and to its
 * contacts.
 */
public interface PermissionStatus {

    boolean hasPicturesAndVideosAccess();

    boolean hasContactsAccess();
}
