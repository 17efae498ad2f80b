package contactsync;

/**
 * Called when contacts sync has to stop for want of the contacts permission.
 */
@FunctionalInterface
public interface ContactsSyncHandler {

    void cancel();
}
