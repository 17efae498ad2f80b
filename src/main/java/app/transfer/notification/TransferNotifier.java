/*
 * Turns download transfer states into a single system notification. getSubscription observes the
 * presenter's state stream, stores the newest state, picks a renderer by the state's runtime type,
 * and posts or cancels the result under one fixed id. Action buttons send TransferViewIntents
 * through a broadcast receiver, and postViewIntent feeds viewIntents, which the presenter built in
 * the constructor consumes. A dismissed flag held through DownloadNotificationDismissedReceiver
 * makes the non-ongoing renderers return nothing after a swipe; the running and validating
 * renderers reset it. currentNotification builds a notification on demand from the stored state.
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
import com.gallavio.android.receivers.DownloadNotificationDismissedReceiver;
import com.gallavio.android.receivers.DownloadTransferViewIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.transfer.BwsForcePlayIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.TransferState;
import transfer.TransferItemInfo;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SecureRandomUtils;

import app.factory.ServiceProvider;
import app.display.ScreenNavigator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.transfer.DisposableHolder;
import app.transfer.DownloadRoute;
import app.transfer.DownloadTransferManager;
import transferstate.MobileConnectState;
import app.transfer.view.TransferEngines;
import java.util.Optional;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class TransferNotifier implements DisposableHolder {
    /**
     * Single shared notifier, created lazily by getInstance.
     */
    private static TransferNotifier instance;
    private final Configuration configuration;
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Chosen at random once per notifier and shared by every PendingIntent it makes.
     * PendingIntents are told apart by request code and intent target, not by extras.
     */
    private final int requestCode = SecureRandomUtils.nextRandomInt();
    /**
     * Action buttons and other callers push intents here through postViewIntent; the presenter
     * built in the constructor consumes them.
     */
    private final PublishSubject<TransferViewIntent> viewIntents = PublishSubject.create();
    private final DownloadTransferManager stateStream;
    private final ScreenNavigator transferHandler;
    @NonNull
    private volatile Optional<MobileConnectState> state = Optional.empty();
    @NonNull
    private Optional<Intent> cachedHighlightIntent = Optional.empty();

    /**
     * Turns one state type into a Notification, or null when nothing should be shown.
     * buildNotification wraps that null into an empty Optional, which leads to a cancel.
     */
    private interface Renderer<T extends MobileConnectState> {
        Notification render(T t, NotificationBuilderWrapper notificationBuilderWrapper);
    }

    /**
     * Pending shows an indeterminate bar, can be swiped away, and offers a pause action. Unlike
     * the running states, it neither resets nor checks the dismissed flag.
     */
    private class DownloadingRenderer implements Renderer<MobileConnectState.Pending> {
        DownloadingRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Pending state, NotificationBuilderWrapper builder) {
            return builder.setContentTitle(state.getTitle()).setSubText(state.getDetails()).setIndeterminate().setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).addAction(new NotificationCompat.Action(2131231685, TransferNotifier.this.pauseLabel(), TransferNotifier.this.pauseIntent())).build();
        }
    }

    private class ProgressRenderer implements Renderer<MobileConnectState.Running> {
        ProgressRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Running state, NotificationBuilderWrapper builder) {
            // Active progress resets the dismissed flag, so a later paused, failed or blocked
            // state is shown again even if the user swiped an earlier one away.
            TransferNotifier.this.clearDismissed();
            return builder.setContentTitle(state.getTitle()).setSubText(state.getDetails()).setProgress(state.getProgress()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(true).setContentIntent(TransferNotifier.this.highlightIntent()).addAction(new NotificationCompat.Action(2131231685, TransferNotifier.this.pauseLabel(), TransferNotifier.this.pauseIntent())).build();
        }
    }

    private class IndeterminateRenderer implements Renderer<MobileConnectState.Validating> {
        IndeterminateRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Validating state, NotificationBuilderWrapper builder) {
            TransferNotifier.this.clearDismissed();
            return builder.setContentTitle(state.getTitle()).setSubText(state.getDetails()).setIndeterminate().setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(true).setContentIntent(TransferNotifier.this.highlightIntent()).addAction(new NotificationCompat.Action(2131231685, TransferNotifier.this.pauseLabel(), TransferNotifier.this.pauseIntent())).build();
        }
    }

    /**
     * Failed, like every renderer below that checks wasDismissed, returns null once the user has
     * dismissed the notification. It also registers dismissIntent so that a swipe sets that flag;
     * its details go in the content text.
     */
    private class RetryRenderer implements Renderer<MobileConnectState.Failed> {
        RetryRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Failed state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText("").setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).setDeleteIntent(TransferNotifier.this.dismissIntent()).addAction(new NotificationCompat.Action(2131231698, TransferNotifier.this.retryLabel(), TransferNotifier.this.retryIntent())).build();
        }
    }

    /**
     * Idle never shows a notification; applyState also stores it as empty.
     */
    private class IdleRenderer implements Renderer<MobileConnectState.IdleViewState> {
        IdleRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.IdleViewState ignore, NotificationBuilderWrapper builder) {
            return null;
        }
    }

    private class PausedRenderer implements Renderer<MobileConnectState.NoConnection> {
        PausedRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.NoConnection state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText(state.getSubtitle()).setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).setDeleteIntent(TransferNotifier.this.dismissIntent()).build();
        }
    }

    /**
     * Roaming, and NeedStorage below, open the screen named by the state's own route instead of
     * the highlight screen.
     */
    private class ErrorRenderer implements Renderer<MobileConnectState.Roaming> {
        ErrorRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Roaming state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText(state.getSubtitle()).setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(state.getRouteToScreen().toPendingIntent(TransferNotifier.this.context, TransferNotifier.this.transferHandler)).setDeleteIntent(TransferNotifier.this.dismissIntent()).build();
        }
    }

    private class FailedRenderer implements Renderer<MobileConnectState.NeedStorage> {
        FailedRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.NeedStorage state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText(state.getSubtitle()).setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(state.getRouteToScreen().toPendingIntent(TransferNotifier.this.context, TransferNotifier.this.transferHandler)).setDeleteIntent(TransferNotifier.this.dismissIntent()).build();
        }
    }

    /**
     * Paused offers a resume action that posts PlayIntent. AutoPaused posts ForcePlayIntent
     * instead, and NeedWifi posts BwsForcePlayIntent under the force-resume label.
     */
    private class ResumeRenderer implements Renderer<MobileConnectState.Paused> {
        ResumeRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.Paused state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText("").setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).setDeleteIntent(TransferNotifier.this.dismissIntent()).addAction(new NotificationCompat.Action(2131231688, TransferNotifier.this.resumeLabel(), TransferNotifier.this.playIntent())).build();
        }
    }

    private class ForceResumeRenderer implements Renderer<MobileConnectState.AutoPaused> {
        ForceResumeRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.AutoPaused state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText("").setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).setDeleteIntent(TransferNotifier.this.dismissIntent()).addAction(new NotificationCompat.Action(2131231688, TransferNotifier.this.resumeLabel(), TransferNotifier.this.forcePlayIntent())).build();
        }
    }

    private class ForcePlayRenderer implements Renderer<MobileConnectState.NeedWifi> {
        ForcePlayRenderer() {
        }

        @Override
        public Notification render(MobileConnectState.NeedWifi state, NotificationBuilderWrapper builder) {
            if (TransferNotifier.this.wasDismissed()) {
                return null;
            }
            return builder.setContentTitle(state.getTitle()).setSubText(state.getSubtitle()).setContentText(state.getDetails()).setSmallIcon(2131231539).setLargeIcon(state.getThumbnailPath()).setOngoing(false).setContentIntent(TransferNotifier.this.highlightIntent()).setDeleteIntent(TransferNotifier.this.dismissIntent()).addAction(new NotificationCompat.Action(2131231688, TransferNotifier.this.forceResumeLabel(), TransferNotifier.this.bwsForcePlayIntent())).build();
        }
    }

    /**
     * Field initializers run first, so viewIntents already exists when its stream is handed to the
     * presenter. The presenter's states are only observed once getSubscription's result is in use.
     */
    private TransferNotifier(Context context, Configuration configuration, ScreenNavigator transferHandler) {
        this.context = context;
        this.configuration = configuration;
        this.transferHandler = transferHandler;
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
        this.stateStream = TransferEngines.createDownloadPresenter(context, viewIntentStream());
    }

    /**
     * Wraps a view intent in a broadcast to DownloadTransferViewIntentReceiver. Every call uses
     * the same request code and a target that differs only in its extra, so Android returns the
     * same PendingIntent and FLAG_UPDATE_CURRENT swaps in this extra. Each notification carries at
     * most one such action.
     */
    private PendingIntent transferViewIntent(TransferViewIntent intent) {
        Intent transferViewIntent = new Intent(this.context.getApplicationContext(), DownloadTransferViewIntentReceiver.class);
        transferViewIntent.putExtra("EXTRA_VIEW_INTENT", intent);
        return PendingIntent.getBroadcast(this.context, this.requestCode, transferViewIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Runs before rendering, so the field holds the newest state even when buildNotification then
     * produces nothing; getSubscription may clear it again right after.
     */
    private void applyState(MobileConnectState state) throws Throwable {
        if (state instanceof MobileConnectState.IdleViewState) {
            this.state = Optional.empty();
        } else {
            this.state = Optional.of(state);
        }
    }

    /**
     * Picks a renderer by runtime type; a Running state, for example, gets ProgressRenderer.
     * Renderers are created per call, keep no state, and read the outer notifier's fields instead.
     */
    private Renderer rendererFor(MobileConnectState state) {
        if (state instanceof MobileConnectState.IdleViewState) {
            return new IdleRenderer();
        }
        if (state instanceof MobileConnectState.Pending) {
            return new DownloadingRenderer();
        }
        if (state instanceof MobileConnectState.Running) {
            return new ProgressRenderer();
        }
        if (state instanceof MobileConnectState.Validating) {
            return new IndeterminateRenderer();
        }
        if (state instanceof MobileConnectState.Failed) {
            return new RetryRenderer();
        }
        if (state instanceof MobileConnectState.NoConnection) {
            return new PausedRenderer();
        }
        if (state instanceof MobileConnectState.Roaming) {
            return new ErrorRenderer();
        }
        if (state instanceof MobileConnectState.NeedWifi) {
            return new ForcePlayRenderer();
        }
        if (state instanceof MobileConnectState.NeedStorage) {
            return new FailedRenderer();
        }
        if (state instanceof MobileConnectState.Paused) {
            return new ResumeRenderer();
        }
        if (state instanceof MobileConnectState.AutoPaused) {
            return new ForceResumeRenderer();
        }
        return null;
    }

    /**
     * While a credential check is pending, nothing is rendered. showNotification then cancels the
     * notification, and the state is cleared.
     */
    private Optional<Notification> buildNotification(MobileConnectState state) {
        // With a credential check pending, no renderer runs at all, so the dismissed flag is
        // neither checked nor reset.
        if (this.configuration.isCredCheckPending()) {
            return Optional.empty();
        }
        // A fresh builder per render keeps actions from an earlier state from piling up, since
        // addAction appends.
        return Optional.ofNullable(rendererFor(state).render(state, NotificationBuilderWrapper.of(newBuilder())));
    }

    /**
     * Every state uses the same id, so notify replaces the previous notification. An absent
     * notification is cancelled; its stored state was already forgotten on the computation scheduler.
     */
    private void showNotification(Optional<Notification> notification) {
        if (notification.isPresent()) {
            this.notificationManager.notify(4587775, notification.get());
            return;
        }
        this.notificationManager.cancel(4587775);
    }

    private NotificationCompat.Builder newBuilder() {
        // The channel id is looked up through ChannelIdProvider on every build.
        String channelId = ChannelIdProvider.create(this.context, new AndroidLocalization(this.context)).findChannelId(ChannelIdProvider.Channel.DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);
        builder.setColor(this.context.getResources().getColor(R.color.notification_background_color));
        // Hides the timestamp; -1 is NotificationCompat.PRIORITY_LOW.
        return builder.setShowWhen(false).setPriority(-1);
    }

    /**
     * On first use only, builds the startup flow intent and tags it with the highlight widget id.
     * Later calls wrap the cached intent, which was built from the application context.
     */
    private PendingIntent highlightIntent() {
        Intent intent;
        if (this.cachedHighlightIntent.isPresent()) {
            intent = this.cachedHighlightIntent.get();
        } else {
            intent = ServiceProvider.createStartupFlow(true, this.context.getApplicationContext()).setHomeFlagEnabled(false).apply(this.context.getApplicationContext());
            intent.putExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET);
            this.cachedHighlightIntent = Optional.of(intent);
        }
        // An activity PendingIntent is matched apart from the broadcast ones, so sharing the
        // request code with them does not make them collide.
        return PendingIntent.getActivity(this.context, this.requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast sent when the user swipes the notification away. wasDismissed and clearDismissed
     * query and reset the flag through the same receiver class.
     */
    private PendingIntent dismissIntent() {
        Intent intent = new Intent(this.context.getApplicationContext(), DownloadNotificationDismissedReceiver.class);
        return PendingIntent.getBroadcast(this.context, this.requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Labels are looked up by key through a new AndroidLocalization on each call, so nothing is
     * cached here.
     */
    private String resumeLabel() {
        return AndroidLocalization.create(this.context).getString("native_notification_action_resume");
    }

    private String pauseLabel() {
        return AndroidLocalization.create(this.context).getString("native_notification_action_pause");
    }

    private PendingIntent forcePlayIntent() {
        return transferViewIntent(ForcePlayIntent.INSTANCE);
    }

    private PendingIntent pauseIntent() {
        return transferViewIntent(PauseIntent.INSTANCE);
    }

    private PendingIntent playIntent() {
        return transferViewIntent(PlayIntent.INSTANCE);
    }

    private String retryLabel() {
        return AndroidLocalization.create(this.context).getString("native_notification_action_retry");
    }

    private String forceResumeLabel() {
        return AndroidLocalization.create(this.context).getString("native_notification_action_force_resume_download");
    }

    private PendingIntent retryIntent() {
        return transferViewIntent(RetryIntent.INSTANCE);
    }

    /**
     * Always tries to return something showable. It uses the current state when that renders, and
     * otherwise a new Pending state mapped through DownloadRoute, rendered even while a credential
     * check is pending.
     */
    public Notification currentNotification() {
        // Reads the volatile field once, so the check and the build use the same state even if the
        // stream replaces it in the meantime.
        Optional<MobileConnectState> current = this.state;
        if (current.isPresent()) {
            Optional<Notification> built = buildNotification(current.get());
            if (built.isPresent()) {
                return built.get();
            }
        }
        // Reached, for example, before any state arrives, or after a dismissed Paused state
        // renders nothing. A Pending transfer state is then mapped to a view state using the
        // storage held by Controller.
        TransferState<TransferItemInfo> idleTransferState = TransferState.Factory.pending();
        MobileConnectState pending = new DownloadRoute(Controller.getInstance().getStorage()).toViewState(idleTransferState);
        return rendererFor(pending).render(pending, NotificationBuilderWrapper.of(newBuilder()));
    }

    private PendingIntent bwsForcePlayIntent() {
        return transferViewIntent(BwsForcePlayIntent.INSTANCE);
    }

    private void clearDismissed() {
        DownloadNotificationDismissedReceiver.clearNotification();
    }

    private boolean wasDismissed() {
        return DownloadNotificationDismissedReceiver.isNotificationDismissed();
    }

    /**
     * The arguments matter only on the first call; later calls return the existing notifier and
     * ignore them.
     */
    public static TransferNotifier getInstance(Context context, Configuration configuration, ScreenNavigator transferHandler) {
        if (instance == null) {
            instance = new TransferNotifier(context, configuration, transferHandler);
        }
        return instance;
    }

    public Observable<TransferViewIntent> viewIntentStream() {
        return this.viewIntents;
    }

    /**
     * PublishSubject delivers only to observers subscribed at that moment, so an intent posted
     * before the presenter subscribes is not replayed.
     */
    public void postViewIntent(TransferViewIntent intent) {
        this.viewIntents.onNext(intent);
    }

    /**
     * throttleLast keeps only the newest state in each 500-unit window. State and notification are
     * computed on the computation scheduler, and notify or cancel runs on the main thread.
     * Errors are logged and end the subscription.
     */
    @Override
    public Disposable getSubscription() {
        // Each call builds a new chain over the same state stream; disposing the returned
        // Disposable stops the updates.
        return this.stateStream.observeState().throttleLast(500L, DisposableHolder.TIMEOUT_UNIT).observeOn(Schedulers.computation())
                .doOnNext(state -> applyState(state)).map(state -> buildNotification(state))
                .doOnNext(notification -> {
                    // Clears what applyState just stored when the render gave nothing.
                    // currentNotification then goes straight to its Pending fallback instead of
                    // rendering a dismissed state again.
                    if (!notification.isPresent()) {
                        this.state = Optional.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(notification -> showNotification(notification), RxUtils.logError);
    }
}
