/*
 * Adapts the Android configuration, customization, localization and notification controller to the
 * contacts sync module's callback interfaces. Each factory method returns a fresh anonymous object
 * or method reference that delegates to these collaborators. Setters on the sync settings write
 * the value and then call notifyChanged. Accounts are looked up and created through
 * AccountManagerHelper, and the sync notification opens the startup flow through a pending intent.
 * The network handle takes and releases the read side of the authenticator's shared login guard.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.sapi.network.interceptor.AbstractAuthenticatorInterceptor;
import com.gallavio.util.Logger;
import com.gallavio.util.SecureRandomUtils;

import analytics.AnalyticsManager;

import app.contacts.sync.AccountProvider;
import app.contacts.sync.AvailabilityChecker;
import contactsync.ContactsSyncHandler;
import app.contacts.sync.NotificationFactory;
import app.contacts.sync.SyncController;
import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;
import contactsync.UserActivityTracker;

import app.factory.ServiceProvider;
import app.localization.MessageResolver;

import auth.AuthManager;

import s9.ScreenTargets;

public class ContactsSyncGlue {

    /**
     * Random per instance and used as the PendingIntent request code. With FLAG_UPDATE_CURRENT,
     * later notifications from the same instance update the matching pending intent instead of
     * adding another.
     */
    private final int requestCode = SecureRandomUtils.nextRandomInt();
    private final AndroidCustomization application;
    private final AndroidConfiguration configuration;
    private final AndroidLocalization localization;
    private final NotificationController controller;

    public ContactsSyncGlue(
            AndroidCustomization application,
            AndroidConfiguration configuration,
            AndroidLocalization localization,
            NotificationController controller
    ) {
        this.application = application;
        this.configuration = configuration;
        this.localization = localization;
        this.controller = controller;
    }

    private static void logUserActivity() {
        AnalyticsManager.monitor.trackEvent(Event.USER_ACTIVITY);
    }

    private static String syncFailureMessage() {
        return "Failed to compute pending intent for contacts sync notification";
    }

    private Notification createContactsSyncNotification(Context context) {
        // Strings come from the context's AppInitializer localization, not from the injected
        // localization field.
        MessageResolver resolver = AppInitializer.fromContext(context).getLocalization();

        // Stays null if building the startup intent throws; the notification is then built without
        // a content intent.
        PendingIntent pendingIntent = null;
        try {
            Intent intent = ServiceProvider.createStartupFlow(true, context).setHomeFlagEnabled(false)
                    .apply(context);
            // FLAG_IMMUTABLE gives the explicit mutability flag that newer Android releases
            // require, and FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Throwable e) {
            Logger.errorWithCause("ContactsSyncGlue", ContactsSyncGlue::syncFailureMessage, e);
        }
        ChannelIdProvider channelIdProvider = ChannelIdProvider.create(context, new AndroidLocalization(context));
        String channelId = channelIdProvider.findChannelId(ChannelIdProvider.Channel.CONTACTS_SYNC_NOTIFICATION_CHANNEL);

        NotificationCompat.Builder notificationBuilder;
        // When no contacts sync channel is found, the builder is created without a channel id.
        if (channelId == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        }

        // Priority -2 is NotificationCompat.PRIORITY_MIN, and setShowWhen(false) hides the
        // timestamp.
        return notificationBuilder
                .setColor(context.getResources().getColor(R.color.notification_background_color))
                .setContentTitle(resolver.getString("app_name"))
                .setContentText(resolver.getString("contacts_sync_notification"))
                .setSmallIcon(2131231539)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setPriority(-2)
                .build();
    }

    private static boolean hasContactsPermission(Context context) {
        return Permissions.PermissionChecker.create(context).hasContactsAccess();
    }

    /**
     * getAccountNamed does not only look up an account. It goes through addAccount, which removes
     * the current account and adds a new one under the normalized name, with no authenticator
     * activity.
     */
    public AccountProvider createAccountHandler() {
        return new AccountProvider() {
            @Override
            public Account getAccount(Context context) {
                return AccountManagerHelper.getAccount(context);
            }

            @Override
            public Account getAccountNamed(Context context, String accountName) {
                return AccountManagerHelper.addAccount(context, accountName, null);
            }
        };
    }

    /**
     * Maps each SyncSettings call onto a configuration accessor. Some getters and setters share
     * one key, as noted below, and every write is followed by notifyChanged.
     */
    public SyncSettings createSyncSourceHandler() {
        return new SyncSettings() {
            @Override
            public byte[] encryptValue(String sourceName, byte[] defaultValue) {
                // Returns the bytes stored under sourceName, decoded, or defaultValue when the key
                // is absent.
                return configuration.getBytesValue(sourceName, defaultValue);
            }

            @Override
            public int getRetryCount() {
                // Backed by the native address book availability key, so it yields 2 when never
                // set; setRetryCount writes the same key.
                return configuration.getNativeAddressbookAvailable();
            }

            @Override
            public void setRetryCount(int validationRetries) {
                configuration.setNativeAddressbookAvailable(validationRetries);
                configuration.notifyChanged();
            }

            @Override
            public boolean isDeletionAllowed() {
                // True once both the native address book name and type are stored.
                return configuration.hasNativeAddressbook();
            }

            @Override
            public String getServerUrl() {
                // Returns the stored native address book type; getDeviceId below returns the
                // matching name.
                return configuration.getNativeAddressbookType();
            }

            @Override
            public boolean isSyncRunning() {
                return configuration.isForceServerCapsReq();
            }

            @Override
            public String getPassword() {
                // Builds a new id on each call, and this call does not store it in configuration.
                return configuration.generateDeviceId();
            }

            @Override
            public String getDeviceId() {
                return configuration.getNativeAddressbookName();
            }

            @Override
            public ScreenTargets getSyncConfig() {
                return configuration.getServerDeviceInfo();
            }

            @Override
            public boolean isEnabled() {
                // Defaults to false; setEnabled writes the same key.
                return configuration.getBooleanValue("SYNC_SOURCE_ENABLED-1", false);
            }

            @Override
            public SyncConfigInfo getContactsSource() {
                return configuration.buildDeviceInfo();
            }

            @Override
            public boolean isFirstSync() {
                // Returns the inverse of isCredCheckPending.
                return !configuration.isCredCheckPending();
            }

            @Override
            public void putString(String sourceName, String accountType) {
                // Stores the name and type through setNativeAddressbook; a null sourceName only
                // marks the address book as unavailable.
                configuration.setNativeAddressbook(sourceName, accountType);
                configuration.notifyChanged();
            }

            @Override
            public void putBytes(String sourceName, byte[] encryptedValue) {
                // putBytes skips null or empty arrays, but notifyChanged still runs.
                configuration.putBytes(sourceName, encryptedValue);
                configuration.notifyChanged();
            }

            @Override
            public void removeKey(String sourceName) {
                // Passes sourceName to setClientNonce.
                configuration.setClientNonce(sourceName);
                configuration.notifyChanged();
            }

            @Override
            public SyncmlDeviceConfig getSyncMode() {
                // Returns the SyncML device configuration, which is built on first use and then
                // cached.
                return configuration.getSyncConfiguration();
            }

            @Override
            public void setEnabled(boolean enabled) {
                configuration.putBoolean("SYNC_SOURCE_ENABLED-1", enabled);
                configuration.notifyChanged();
            }

            @Override
            public String getUsername() {
                // Only basic authentication yields a value, the credentials' token; any other mode
                // returns null.
                AuthManager authManager = configuration.buildSyncConfig();
                if (authManager.isBasic()) {
                    return authManager.getCredentials().getToken();
                }
                return null;
            }
        };
    }

    public SyncStatus createSyncSourceInfo() {
        // Each status value is read from the customization on every call; nothing is cached here.
        return new SyncStatus() {
            @Override
            public String[] getErrors() {
                return application.getNativeAddressBook();
            }

            @Override
            public int getState() {
                // Reports the customization's scheduled sync period.
                return application.getScheduledSyncPeriod();
            }

            @Override
            public boolean isRunning() {
                return application.supportsContactsDisplayName();
            }

            @Override
            public String getMessage() {
                return application.getSqliteDbName();
            }

            @Override
            public boolean isComplete() {
                return application.isSyncComplete();
            }

            @Override
            public boolean isCancelled() {
                // Reports the customization's wbxml setting.
                return application.useWbxml();
            }
        };
    }

    public String getLabelWorkPhone() {
        return localization.getString("label_work2_phone");
    }

    public UserActivityTracker getUserActivityTracker() {
        // Each callback records a USER_ACTIVITY analytics event.
        return ContactsSyncGlue::logUserActivity;
    }

    public ContactsSyncHandler getContactsSyncHandler() {
        // Forwards to the controller's contacts backup notification method.
        return controller::showContactsBackupNotification;
    }

    public String getAccountName() {
        return localization.getString("account_name");
    }

    public String getAccountType() {
        return localization.getString("account_type");
    }

    public NotificationFactory getNotificationFactory() {
        // Each call builds a new Notification, with a new pending intent and a new channel lookup.
        return this::createContactsSyncNotification;
    }

    public AvailabilityChecker getContactsPermissionChecker() {
        // Checks contacts access on every call, so a permission granted or revoked at runtime is
        // seen.
        return ContactsSyncGlue::hasContactsPermission;
    }

    public SyncController createNetworkInterceptorHandle() {
        // start takes and release returns a read hold on the shared loginGuard, so each start
        // needs exactly one matching release.
        return new SyncController() {
            @Override
            public void start() {
                AbstractAuthenticatorInterceptor.loginGuard.acquireRead();
            }

            @Override
            public void release() {
                AbstractAuthenticatorInterceptor.loginGuard.releaseRead();
            }
        };
    }
}
