package contactsync;

/**
 * What the contacts sync does when it must stop for want of the contacts permission: tell the user.
 */
public interface ContactsSyncHandler {

    void cancel();
}
