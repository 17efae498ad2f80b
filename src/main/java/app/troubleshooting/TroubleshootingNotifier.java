/*
 * Shows one system notification for the current auto import trouble and records when the user
 * dismisses it, so it is not shown again within a day. start must run first: it stores the
 * application context that every other method uses. It then subscribes to the shared status
 * monitor, keeps statuses allowed by the customization switch and not dismissed in the last day,
 * and maps each to a notification or to none. The result is posted or cancelled on the main
 * thread. Dismissals arrive either from a broadcast fired by the notification's delete intent,
 * through handleDismissIntent, or directly from dismissNotification.
 */
package app.troubleshooting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.AutoImportTroubleshootingIntentReceiver;
import com.gallavio.android.work.media.autoimport.troubleshooting.TroubleShootingStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.SecureRandomUtils;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import app.localization.MessageResolver;

import app.factory.ServiceProvider;

import java.util.Optional;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Shows, updates and cancels the notification for the current auto import trouble.
 */
public class TroubleshootingNotifier {
    /**
     * One day in milliseconds, the notification's quiet period after a dismissal.
     */
    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static TroubleshootingNotifier instance;
    /**
     * Null until start is called.
     */
    private Context appContext;

    private TroubleshootingNotifier() {
    }

    private Notification buildAutoImportNotification(TroubleShootingStatus status) {
        MessageResolver localization = new AndroidLocalization(appContext);
        String title = localization.getString("autoimport_troubleshooting_notification_generic_title");
        String body = localization.getString("autoimport_troubleshooting_notification_generic_message");
        // Tapping opens the app's startup flow. Swiping it away sends the delete intent carrying
        // this status.
        return this.createNotificationBuilder()
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(createContentIntent())
                .setDeleteIntent(createDismissIntent(status))
                .build();
    }

    private Notification buildBatterySaverNotification(TroubleShootingStatus status) {
        MessageResolver localization = new AndroidLocalization(appContext);
        String title = localization.getString("autoimport_troubleshooting_notification_battery_saver_title");
        String body = localization.getString("autoimport_troubleshooting_notification_battery_saver_message");
        return this.createNotificationBuilder()
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(createContentIntent())
                .setDeleteIntent(createDismissIntent(status))
                .build();
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // The channel is looked up through ChannelIdProvider on each build and passed to the
        // builder.
        String channelId = ChannelIdProvider.create(appContext, new AndroidLocalization(appContext))
                .findChannelId(ChannelIdProvider.Channel.AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
        // set notification color
        builder.setColor(appContext.getResources().getColor(R.color.notification_background_color));
        // Auto-cancel removes the notification when tapped, and not ongoing lets the user swipe it
        // away, which fires the delete intent.
        return builder.setShowWhen(false)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSmallIcon(2131231539)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    private PendingIntent createDismissIntent(TroubleShootingStatus status) {
        Intent intent = new Intent(appContext, AutoImportTroubleshootingIntentReceiver.class);
        intent.putExtra("EXTRA_NOTIFICATION_DISMISSED", true);
        intent.putExtra("EXTRA_TROUBLESHOOTING_STATUS", status);
        // A new random request code on each call keeps this PendingIntent distinct from earlier
        // ones. FLAG_IMMUTABLE keeps its extras fixed.
        return PendingIntent.getBroadcast(appContext, SecureRandomUtils.nextRandomInt(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createContentIntent() {
        // Starts the startup flow with the home flag disabled and asks for the highlight widget
        // through EXTRA_WIDGET_ID.
        Intent startupIntent = ServiceProvider.createStartupFlow(true, appContext).setHomeFlagEnabled(false).apply(appContext);
        startupIntent.putExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
        return PendingIntent.getActivity(appContext, SecureRandomUtils.nextRandomInt(), startupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static TroubleshootingNotifier getInstance() {
        // Creates the instance on first use and returns the same one afterwards.
        if (instance == null) {
            instance = new TroubleshootingNotifier();
        }
        return instance;
    }

    private boolean isNotificationAllowed(TroubleShootingStatus status) {
        // The status is ignored; one customization switch allows or blocks every trouble
        // notification.
        return Controller.getInstance().getCustomization().isTroubleshootingNotificationEnabled();
    }

    private boolean isNotificationDue(TroubleShootingStatus status) {
        // Same rule as the dialog controller, but under a separate key prefix, so notification and
        // dialog dismissals are throttled independently. Unset (-1) or <= 0 shows at once;
        // otherwise more than one day must have passed.
        long lastDismissed = Controller.getInstance().getConfiguration()
                .getLongValue(String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s", status.toString()), -1L);
        return lastDismissed <= 0 || (lastDismissed + DAY_MILLIS) < System.currentTimeMillis();
    }

    private Optional<Notification> buildNotificationOptional(TroubleShootingStatus status) {
        return switch (status) {
            case BATTERY_SAVER_TROUBLE ->
                    Optional.of(buildBatterySaverNotification(TroubleShootingStatus.BATTERY_SAVER_TROUBLE));
            case AUTO_IMPORT_TROUBLE -> Optional.of(buildAutoImportNotification(TroubleShootingStatus.AUTO_IMPORT_TROUBLE));
            // Any other status, such as ALL_RIGHT, yields no notification, which makes
            // updateNotification cancel the current one.
            default -> Optional.empty();
        };
    }

    private void updateNotification(Optional<Notification> notificationOptional) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationOptional.isPresent()) {
            // A single fixed id is used, so a new trouble replaces the previous notification
            // instead of adding a second.
            notificationManager.notify(9998777, notificationOptional.get());
        } else {
            notificationManager.cancel(9998777);
        }
    }

    private void recordDismissal(TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.putLong(String.format("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s", status.toString()), System.currentTimeMillis());
        // Stores the current time under the per-status key read by isNotificationDue.
        configuration.notifyChanged();
    }

    public void dismissNotification(TroubleShootingStatus status) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels whatever is shown under the shared id, then starts the one-day wait for this
        // status.
        notificationManager.cancel(9998777);
        recordDismissal(status);
    }

    public void handleDismissIntent(Intent intent) {
        // Null intents, intents without both extras, and statuses that do not deserialize to
        // TroubleShootingStatus are ignored without recording anything.
        if (intent == null) {
            return;
        }
        boolean dismissed = this.isNotificationDismissedIntent(intent);
        if (!dismissed) {
            return;
        }
        TroubleShootingStatus status = this.getDismissedStatus(intent);
        if (status != null) {
            recordDismissal(status);
        }
    }

    private boolean isNotificationDismissedIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Only the presence of both keys is checked, not the boolean's value.
        return extras.containsKey("EXTRA_NOTIFICATION_DISMISSED")
                && extras.containsKey("EXTRA_TROUBLESHOOTING_STATUS");
    }

    private TroubleShootingStatus getDismissedStatus(Intent intent) {
        Bundle extras = intent.getExtras();
        Serializable serializable = extras.getSerializable("EXTRA_TROUBLESHOOTING_STATUS");
        return (serializable instanceof TroubleShootingStatus) ? (TroubleShootingStatus) serializable : null;
    }

    public Disposable start(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a screen.
        this.appContext = context.getApplicationContext();
        // subscribeOn moves the subscription onto the io scheduler, and observeOn delivers each
        // Optional to the main thread. The caller disposes the returned subscription to stop
        // updates.
        return TroubleshootingStatusMonitor.getInstance()
                .observeStatus()
                // check if building notification is allowed
                .filter(this::isNotificationAllowed)
                // check if it's time to build the notification.
                .filter(this::isNotificationDue)
                // build the notification
                .map(this::buildNotificationOptional)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        // update the notification UI.
                        this::updateNotification,
                        RxUtils.logError
                );
    }
}
