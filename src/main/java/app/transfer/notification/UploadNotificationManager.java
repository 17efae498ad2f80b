/*
 * Keeps one system notification in step with the upload transfer's view state. The stream returned
 * by getSubscription takes states from the upload presenter, keeps the latest one, picks a
 * renderer by the state's subtype, and builds a notification or none. It then posts that
 * notification, or cancels the current one, on the main thread. Action buttons and swipe-away are
 * PendingIntent broadcasts to two receivers, and publishIntent feeds TransferViewIntents into the
 * subject the presenter was built on. getCurrentNotification rebuilds a notification on demand
 * from the last stored state, and a dismissed flag held by the dismiss receiver decides whether
 * several states are shown at all.
 */
package app.transfer.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.UploadNotificationDismissedReceiver;
import com.gallavio.android.receivers.UploadTransferViewIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.transfer.BwsForcePlayIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.TransferState;
import transfer.TransferItemInfo;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SecureRandomUtils;

import app.display.ScreenNavigator;
import app.factory.ServiceProvider;
import java.util.Optional;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.transfer.DisposableHolder;
import transferstate.MobileConnectState;
import transferstate.MobileConnectState.AutoPaused;
import transferstate.MobileConnectState.Failed;
import transferstate.MobileConnectState.IdleViewState;
import transferstate.MobileConnectState.MandatoryEmailNotSet;
import transferstate.MobileConnectState.NeedStorage;
import transferstate.MobileConnectState.NeedStorageNoUpgrade;
import transferstate.MobileConnectState.NeedWifi;
import transferstate.MobileConnectState.NoConnection;
import transferstate.MobileConnectState.Paused;
import transferstate.MobileConnectState.Pending;
import transferstate.MobileConnectState.Roaming;
import transferstate.MobileConnectState.Running;
import transferstate.MobileConnectState.TermsAndConditionsNotAccepted;
import transferstate.MobileConnectState.Validating;
import app.transfer.UploadTransferManager;
import app.transfer.UploadViewStateMapper;
import app.transfer.view.TransferEngines;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Notification manager for the upload transfer.
 *
 */
public class UploadNotificationManager implements DisposableHolder {

    /**
     * Read only for its pending credential check, which hides the notification while it is true.
     */
    private final Configuration configuration;
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Handed to a state's route when a renderer builds a screen-specific content intent.
     */
    private final ScreenNavigator settings;
    /**
     * Built from getViewStates(), so user actions published here reach the same object whose
     * observeState() drives the notification.
     */
    private final UploadTransferManager viewStateStream;
    /**
     * One random request code per instance, shared by every PendingIntent built here.
     * PendingIntents with the same code and an equal Intent are one object, so FLAG_UPDATE_CURRENT
     * replaces its extras with those of the latest call. Two actions for the same receiver would
     * therefore both carry the extra set last.
     */
    private final int requestCode = SecureRandomUtils.nextRandomInt();
    /**
     * A PublishSubject holds no backlog, so an intent published while nothing is subscribed is
     * lost. Field initializers run before the constructor body, so this is already set when the
     * constructor passes it on through getViewStates().
     */
    private final PublishSubject<TransferViewIntent> transferViewIntents = PublishSubject.create();

    @NonNull
    private volatile Optional<MobileConnectState> currentViewState = Optional.empty();

    @NonNull
    private Optional<Intent> cachedWidgetIntent = Optional.empty(); // cache widget intent to reuse it later

    private UploadNotificationManager(Context context, Configuration configuration, ScreenNavigator settings) {
        this.context = context;
        this.configuration = configuration;
        this.settings = settings;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs after the notification manager is set. The presenter is created once per instance,
        // and getSubscription only observes it.
        this.viewStateStream = TransferEngines.createUploadPresenter(context, getViewStates());
    }

    private static UploadNotificationManager instance;

    /**
     * Lazily creates one shared instance. Every later call returns that instance and ignores its
     * arguments, so the first caller's context and configuration stay in use.
     */
    public static UploadNotificationManager getInstance(Context context, Configuration configuration, ScreenNavigator settings) {
        if (instance == null) {
            instance = new UploadNotificationManager(context, configuration, settings);
        }
        return instance;
    }

    /**
     * A renderer fills the given builder for one state subtype. It returns null when no
     * notification should show, which buildNotification turns into an empty Optional and
     * updateNotification into a cancel.
     */
    private interface NotificationRenderer<T extends MobileConnectState> {
        Notification render(T viewState, NotificationBuilderWrapper builder);
    }

    private class IdleRenderer implements NotificationRenderer<IdleViewState> {
        @Override
        public Notification render(IdleViewState viewState, NotificationBuilderWrapper builder) {
            // skipping...
            return null;
        }
    }

    /**
     * Handles Pending: an indeterminate bar, a pause action, and a swipe-away notification with no
     * dismissed check or delete intent, so it is shown even after the user dismissed an earlier
     * one.
     */
    private class ActiveRenderer implements NotificationRenderer<MobileConnectState.Pending> {
        @Override
        public Notification render(MobileConnectState.Pending viewState, NotificationBuilderWrapper builder) {
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getDetails())
                    .setIndeterminate()
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_pause_26_photos_properties_icon,
                            getPauseLabel(),
                            getPauseIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles Running with a determinate bar from getProgress() and an ongoing flag, so the user
     * cannot swipe it away while the upload runs.
     */
    private class StartingRenderer implements NotificationRenderer<Running> {
        @Override
        public Notification render(Running viewState, NotificationBuilderWrapper builder) {
            // Resets the receiver's dismissed state before building. This pairs with the
            // isDismissed check in the other renderers, so a stopped state that follows this one
            // can be shown again.
            onDismissed();
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getDetails())
                    .setProgress(viewState.getProgress())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(true)
                    .setContentIntent(createWidgetIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_pause_26_photos_properties_icon,
                            getPauseLabel(),
                            getPauseIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles NoConnection. Like most stopped states, it returns null once the user has dismissed,
     * and sets a delete intent that broadcasts to the dismiss receiver on swipe.
     */
    private class FailedRenderer implements NotificationRenderer<MobileConnectState.NoConnection> {
        @Override
        public Notification render(MobileConnectState.NoConnection viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getSubtitle())
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Handles Validating. Like Running, it resets the dismissed state and is ongoing, but it shows
     * an indeterminate bar because there is no progress value to give.
     */
    private class CompletingRenderer implements NotificationRenderer<MobileConnectState.Validating> {
        @Override
        public Notification render(MobileConnectState.Validating viewState, NotificationBuilderWrapper builder) {
            onDismissed();
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getDetails())
                    .setIndeterminate()
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(true)
                    .setContentIntent(createWidgetIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_pause_26_photos_properties_icon,
                            getPauseLabel(),
                            getPauseIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles Roaming. Tapping it opens the screen named by the state's route instead of the
     * startup widget intent.
     */
    private class QueuedRenderer implements NotificationRenderer<Roaming> {
        @Override
        public Notification render(Roaming viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getSubtitle())
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(viewState.getRouteToScreen().toPendingIntent(context, settings))
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Handles NeedWifi with one action labelled force resume. That action sends BwsForcePlayIntent
     * to the transfer intent receiver.
     */
    private class ResumableRenderer implements NotificationRenderer<NeedWifi> {
        @Override
        public Notification render(NeedWifi viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getSubtitle())
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_play_26_photos_properties_icon_v2,
                            getForceResumeLabel(),
                            getBwsForcePlayIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles NeedStorage. Like Roaming, its content intent comes from the state's own route, and
     * it has no action button.
     */
    private class ForcePlayRenderer implements NotificationRenderer<NeedStorage> {
        @Override
        public Notification render(NeedStorage viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getSubtitle())
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(viewState.getRouteToScreen().toPendingIntent(context, settings))
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Handles NeedStorageNoUpgrade. It has the same layout as NoConnection and opens the startup
     * widget intent on tap.
     */
    private class RetryRenderer implements NotificationRenderer<NeedStorageNoUpgrade> {
        @Override
        public Notification render(NeedStorageNoUpgrade viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText(viewState.getSubtitle())
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Handles Failed. The subtext is cleared to an empty string, and one retry action sends
     * RetryIntent.
     */
    private class PausedRenderer implements NotificationRenderer<Failed> {
        @Override
        public Notification render(Failed viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText("")
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_retry_26_photos_properties_icon_v2,
                            getRetryLabel(),
                            getRetryIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles Paused with a resume action that sends PlayIntent.
     */
    private class ForceResumeRenderer implements NotificationRenderer<Paused> {
        @Override
        public Notification render(Paused viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText("")
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_play_26_photos_properties_icon_v2,
                            getResumeLabel(),
                            getPlayIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles AutoPaused. It uses the same resume label as Paused, but its action sends
     * ForcePlayIntent instead of PlayIntent.
     */
    private class ReadyRenderer implements NotificationRenderer<AutoPaused> {
        @Override
        public Notification render(AutoPaused viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText("")
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .addAction(new NotificationCompat.Action(
                            R.drawable.ic_status_notification_play_26_photos_properties_icon_v2,
                            getResumeLabel(),
                            getForcePlayIntent()
                    ))
                    .build();
        }
    }

    /**
     * Handles TermsAndConditionsNotAccepted. It has no action, and tapping it opens the startup
     * widget intent.
     */
    private class CancelledRenderer implements NotificationRenderer<TermsAndConditionsNotAccepted> {
        @Override
        public Notification render(TermsAndConditionsNotAccepted viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText("")
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Handles MandatoryEmailNotSet, laid out like the terms state: no action, dismissable, and
     * hidden once dismissed.
     */
    private class EmptyRenderer implements NotificationRenderer<MandatoryEmailNotSet> {
        @Override
        public Notification render(MandatoryEmailNotSet viewState, NotificationBuilderWrapper builder) {
            if (isDismissed()) {
                return null;
            }
            return builder
                    .setContentTitle(viewState.getTitle())
                    .setSubText("")
                    .setContentText(viewState.getDetails())
                    .setSmallIcon(R.drawable.ic_status_notification_with_background_illustration)
                    .setLargeIcon(viewState.getThumbnailPath())
                    .setOngoing(false)
                    .setContentIntent(createWidgetIntent())
                    .setDeleteIntent(getDismissIntent())
                    .build();
        }
    }

    /**
     * Declared to throw Throwable so it fits the Rx consumer passed to doOnNext. An idle state is
     * stored as empty, and so is a null state through ofNullable.
     */
    private void updateViewState(MobileConnectState viewState) throws Throwable {
        if (viewState instanceof IdleViewState) {
            this.currentViewState = Optional.empty();
        } else {
            this.currentViewState = Optional.ofNullable(viewState);
        }
    }

    private Optional<Notification> buildNotification(MobileConnectState viewState) {
        // The raw renderer type lets one call serve every subtype. The instanceof chain in
        // selectRenderer makes sure each renderer only receives its own state class.
        NotificationRenderer renderer = selectRenderer(viewState);
        // Each build starts from a new base builder, so no text, progress or action from a
        // previous state carries over.
        NotificationBuilderWrapper builderWrapper = NotificationBuilderWrapper.of(createBaseBuilder());
        Notification notification = renderer.render(viewState, builderWrapper);
        return Optional.ofNullable(notification);
    }

    private Optional<Notification> buildVisibleNotification(MobileConnectState viewState) {
        // While a credential check is pending, the result is empty and the subscription cancels
        // the notification. getCurrentNotification does not go through this check.
        if (configuration.isCredCheckPending()) {
            return Optional.empty();
        }
        return buildNotification(viewState);
    }

    /**
     * Runs on the main thread. An empty result cancels the fixed id 987450 and drops the cached
     * widget intent. A present one posts or replaces the notification under that same id.
     */
    private void updateNotification(Optional<Notification> notification) {
        if (notification.isPresent()) {
            this.notificationManager.notify(987450, notification.get());
        } else {
            this.notificationManager.cancel(987450);
            this.cachedWidgetIntent = Optional.empty();
        }
    }

    private void onDismissed() {
        UploadNotificationDismissedReceiver.clearNotification();
    }

    private boolean isDismissed() {
        return UploadNotificationDismissedReceiver.isNotificationDismissed();
    }

    /**
     * The channel is looked up on each build. Priority -1 matches NotificationCompat.PRIORITY_LOW,
     * and setShowWhen(false) hides the timestamp.
     */
    private NotificationCompat.Builder createBaseBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                ChannelIdProvider.create(context, new AndroidLocalization(context))
                       .findChannelId(ChannelIdProvider.Channel.UPLOAD_TRANSFER_NOTIFICATION_CHANNEL));
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        return builder.setShowWhen(false).setPriority(-1);
    }

    /**
     * Each MobileConnectState subtype maps to exactly one renderer. A new subtype needs a branch here.
     * Otherwise the exception below reaches the subscription and ends it. A new renderer is
     * created on every call.
     */
    @NonNull
    private NotificationRenderer selectRenderer(MobileConnectState viewState) {
        if (viewState instanceof IdleViewState) {
            return new IdleRenderer();
        } else if (viewState instanceof Pending) {
            return new ActiveRenderer();
        } else if (viewState instanceof Running) {
            return new StartingRenderer();
        } else if (viewState instanceof Validating) {
            return new CompletingRenderer();
        } else if (viewState instanceof Failed) {
            return new PausedRenderer();
        } else if (viewState instanceof NoConnection) {
            return new FailedRenderer();
        } else if (viewState instanceof Roaming) {
            return new QueuedRenderer();
        } else if (viewState instanceof NeedWifi) {
            return new ResumableRenderer();
        } else if (viewState instanceof NeedStorage) {
            return new ForcePlayRenderer();
        } else if (viewState instanceof NeedStorageNoUpgrade) {
            return new RetryRenderer();
        } else if (viewState instanceof Paused) {
            return new ForceResumeRenderer();
        } else if (viewState instanceof AutoPaused) {
            return new ReadyRenderer();
        } else if (viewState instanceof TermsAndConditionsNotAccepted) {
            return new CancelledRenderer();
        } else if (viewState instanceof MandatoryEmailNotSet) {
            return new EmptyRenderer();
        } else {
            throw new IllegalArgumentException("Can't find renderer for viewState: " + viewState);
        }
    }

    @NonNull
    public Notification getCurrentNotification() {
        // The volatile field is read once into a local, so the presence check and get() see the
        // same value even if the stream writes in between.
        Optional<MobileConnectState> viewState = currentViewState;
        if (viewState.isPresent()) {
            Optional<Notification> notification = buildNotification(viewState.get());
            if (notification.isPresent()) {
                return notification.get();
            }
        }

        // fall back to the notification for the default upload state
        TransferState<TransferItemInfo> uploadTransferState = TransferState.Factory.idle();
        UploadViewStateMapper viewStateMapper = new UploadViewStateMapper(Controller.getInstance().getStorage());
        return buildNotification(viewStateMapper.toViewState(uploadTransferState)).get();
    }

    /**
     * Builds the startup-flow intent once with the home flag off and the highlight widget id as an
     * extra. Later calls reuse it until updateNotification clears the cache. The application
     * context is used so the cached intent holds no shorter-lived context.
     */
    private PendingIntent createWidgetIntent() {
        Intent widgetIntent;
        if (cachedWidgetIntent.isPresent()) {
            widgetIntent = cachedWidgetIntent.get();
        } else {
            widgetIntent = ServiceProvider.createStartupFlow(true, context.getApplicationContext())
                    .setHomeFlagEnabled(false)
                    .apply(context.getApplicationContext());
            widgetIntent.putExtra(
                    "EXTRA_WIDGET_ID",
                    MainScreenController.WidgetId.HIGHLIGHT_WIDGET
            );
            this.cachedWidgetIntent = Optional.ofNullable(widgetIntent);
        }
        // FLAG_IMMUTABLE stops receivers from changing the intent. FLAG_UPDATE_CURRENT refreshes
        // the extras of the existing PendingIntent with this request code.
        return PendingIntent.getActivity(context, requestCode, widgetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Exposes the intent subject as a plain Observable, so only publishIntent can push into it.
     */
    public Observable<TransferViewIntent> getViewStates() {
        return transferViewIntents;
    }

    /**
     * Each call is forwarded to every current subscriber, here the upload presenter built in the
     * constructor.
     */
    public void publishIntent(TransferViewIntent intent) {
        this.transferViewIntents.onNext(intent);
    }

    /**
     * Each call builds and subscribes a new chain, and the caller owns the returned Disposable.
     * throttleLast emits at most one state per 500 ms window: if Running, Running, Paused arrive
     * within one window, only Paused is rendered. Building runs on the computation thread, and
     * posting moves to the main thread.
     */
    @Override
    public Disposable getSubscription() {
        return this.viewStateStream.observeState()
            .throttleLast(500L, DisposableHolder.TIMEOUT_UNIT)
            .observeOn(Schedulers.computation())
            .doOnNext(viewState -> updateViewState(viewState))
            .map(viewState -> buildVisibleNotification(viewState))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(notification -> updateNotification(notification), RxUtils.logError);
    }

    private PendingIntent getPlayIntent() {
        return createTransferViewIntent(PlayIntent.INSTANCE);
    }

    /**
     * Each label is looked up through a new localization object on every render, so it follows the
     * current locale strings.
     */
    private String getPauseLabel() {
        return AndroidLocalization.create(context).getString("native_notification_action_pause");
    }

    private PendingIntent getPauseIntent() {
        return createTransferViewIntent(PauseIntent.INSTANCE);
    }

    private String getResumeLabel() {
        return AndroidLocalization.create(context).getString("native_notification_action_resume");
    }

    private PendingIntent getRetryIntent() {
        return createTransferViewIntent(RetryIntent.INSTANCE);
    }

    private String getRetryLabel() {
        return AndroidLocalization.create(context).getString("native_notification_action_retry");
    }

    private PendingIntent getBwsForcePlayIntent() {
        return createTransferViewIntent(BwsForcePlayIntent.INSTANCE);
    }

    private PendingIntent getForcePlayIntent() {
        return createTransferViewIntent(ForcePlayIntent.INSTANCE);
    }

    private String getForceResumeLabel() {
        return AndroidLocalization.create(context).getString("native_notification_action_force_resume_upload");
    }

    /**
     * Targets the dismiss receiver rather than the transfer intent receiver. It is a different
     * component, so it never shares a PendingIntent with the action intents despite the shared
     * request code.
     */
    private PendingIntent getDismissIntent() {
        Intent dismissNotificationIntent = new Intent(context.getApplicationContext(), UploadNotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, dismissNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Wraps the view intent as an extra for the transfer intent receiver. Every action uses the
     * same component and request code, so each call updates one shared PendingIntent whose extra
     * is the most recent intent.
     */
    private PendingIntent createTransferViewIntent(TransferViewIntent intent) {
        Intent intent1 = new Intent(context.getApplicationContext(), UploadTransferViewIntentReceiver.class);
        intent1.putExtra("EXTRA_VIEW_INTENT", intent);
        return PendingIntent.getBroadcast(context, requestCode, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
