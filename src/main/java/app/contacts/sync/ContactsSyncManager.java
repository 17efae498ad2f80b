/*
 * Holds, as one process-wide instance, the collaborators a contacts sync needs. init stores the
 * providers, settings, status, handlers and account details it is given, and builds a
 * ContactsSyncScheduler from the context; the getters hand these back. Enabling and resetting go
 * through the settings and through the ContactSourcePlugin singleton, whose sync source carries
 * the sync state. Every field stays null until init runs. A static reset callback, which does
 * nothing by default, can be swapped in and run on its own.
 */
package app.contacts.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gallavio.contacts.sync.ContactSourcePlugin;
import com.gallavio.contacts.sync.ContactSyncSource;
import com.gallavio.contacts.work.ContactsSyncScheduler;
import com.gallavio.contacts.work.SyncScheduler;

import contactsync.ContactsSyncHandler;
import contactsync.UserActivityTracker;

public class ContactsSyncManager implements ContactsSyncHost {

    /**
     * Created when the class loads, so getInstance never builds an object and always returns this
     * same one.
     */
    private static final ContactsSyncManager INSTANCE = new ContactsSyncManager();
    @NonNull
    private static Runnable resetCallback = () -> doNothing();
    /**
     * Built in init from the context and returned by getWorker as the SyncScheduler; it is null
     * until init runs.
     */
    private ContactsSyncScheduler notifier;
    private String accountName;
    private String accountType;
    private AccountProvider accountProvider;
    private AvailabilityChecker availabilityChecker;
    private NotificationFactory notificationFactory;
    private SyncStatus syncStatus;
    private  SyncSettings settings;
    private SyncController controller;
    private UserActivityTracker taskFactory;
    private ContactsSyncHandler scheduler;
    private String authority;

    private ContactsSyncManager() {
        // Private constructor to prevent instantiation
    }

    public static synchronized ContactsSyncManager getInstance() {
        return INSTANCE;
    }

    private static void doNothing() {

    }

    /**
     * Replaces the callback for the whole process; a later call overwrites an earlier one.
     */
    public static void setResetCallback(@NonNull Runnable callback) {
        ContactsSyncManager.resetCallback = callback;
    }

    public static void runResetCallback() {
        resetCallback.run();
    }

    @Override
    public SyncScheduler getWorker() {
        return notifier;
    }

    public AccountProvider getAccountProvider() {
        return accountProvider;
    }

    public SyncController getController() {
        return controller;
    }

    public SyncSettings getSettings() {
        return settings;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public String getAuthority() {
        return authority;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Initialize manager
     */
    public void init(Context context, AccountProvider accountProvider, AvailabilityChecker availabilityChecker,
                     NotificationFactory notificationFactory,
                     SyncStatus syncStatus,
                     SyncSettings settings,
                     SyncController controller,
                     UserActivityTracker taskFactory,
                     ContactsSyncHandler scheduler,
                     String accountName,
                     String accountType, String authority) {
        this.accountProvider = accountProvider;
        this.availabilityChecker = availabilityChecker;
        this.notificationFactory = notificationFactory;
        this.syncStatus = syncStatus;
        this.settings = settings;
        this.controller = controller;
        this.taskFactory = taskFactory;
        this.scheduler = scheduler;
        this.accountName = accountName;
        this.accountType = accountType;
        this.authority = authority;
        // Created after all collaborators are stored; calling init again replaces every field and
        // the scheduler.
        notifier = ContactsSyncScheduler.create(context);
    }

    /**
     * Delegates to {@link ContactSourcePlugin#initialize(Context)}.
     *
     * @param context The application {@link Context}.
     */
    public boolean isEnabledFor(Context context) {
        // Runs the plugin's initialize on each call and returns the boolean it reports.
        return ContactSourcePlugin.getInstance().initialize(context);
    }

    /**
     * Turns the sync on and sets up the contacts source.
     */
    public void enableFor(Context context) {
        // The enabled flag is written first, then the contact source is initialized; the boolean
        // from that set-up is discarded.
        getSettings().setEnabled(true);
        isEnabledFor(context);
    }

    public UserActivityTracker getTaskFactory() {
        return taskFactory;
    }

    public ContactsSyncHandler getScheduler() {
        return scheduler;
    }

    public AvailabilityChecker getAvailabilityChecker() {
        return availabilityChecker;
    }

    public ContactSourcePlugin getSyncHelper() {
        return ContactSourcePlugin.getInstance();
    }
    public ContactSyncSource getSyncSource() {
        return getSyncHelper().getSyncSource();
    }

    @Override
    public void reset() {
        // Needs init to have run first, because settings is only assigned there.
        getSettings().setEnabled(false);
        // Disabling happens even without a sync source; the sync state is reset only when both the
        // source and its state are non-null.
        if (getSyncSource() != null) {
            if (getSyncSource().getSyncState() != null)
                getSyncSource().getSyncState().reset();
        }
    }

}
