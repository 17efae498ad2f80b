/*
 * Runs a share by subscribing to a ShareIntentProvider and showing a "sent" message as soon as the
 * subscription happens. On the main thread it wraps the resulting intents in a system chooser and
 * starts it. The chooser carries an IntentSender from ShareChooserPendingIntents, so the target
 * the user picks can be reported with an analytics event. Failures are logged and shown as
 * messages for no network, for items that exist only locally (which also schedules their upload),
 * for items needing a full download, or as a generic failure. share uses the SHARED_WITH_CHOOSER
 * event with isMultiple false; shareWithEvent lets the caller supply both.
 */
package com.gallavio.client.share.intent.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.plugins.SyncSource;
import app.share.ShareIntents;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.util.Logger;
import com.gallavio.util.UploadScheduler;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ShareWithChooser {

    private final ShareIntentProvider intentProvider;
    private final Context context;
    private final ScreenNavigator toaster;
    private final MessageResolver strings;
    private final Controller controller;
    private final UploadScheduler localItemsHandler;

    protected ShareWithChooser(
            ShareIntentProvider intentProvider,
            Context context,
            ScreenNavigator toaster,
            MessageResolver strings,
            Controller controller,
            UploadScheduler localItemsHandler) {
        this.intentProvider = intentProvider;
        this.context = context;
        this.toaster = toaster;
        this.strings = strings;
        this.controller = controller;
        this.localItemsHandler = localItemsHandler;
    }

    /**
     * The IntentSender is notified with the chosen target once the user picks one; the chooser
     * title comes from the "share_via" string.
     */
    private Intent createChooserIntent(ShareIntents intents, @NonNull Event event, boolean isMultiple) {
        PendingIntent pendingIntent =
                ShareChooserPendingIntents.createShareIntent(context,event, isMultiple);
        return Intent.createChooser(
                intents.getMainIntent(),
                strings.getString("share_via"),
                pendingIntent.getIntentSender());
    }

    /**
     * The plain share path always reports SHARED_WITH_CHOOSER and treats the share as single.
     */
    private void onSuccess(ShareIntents intents) throws Throwable {
        startChooser(intents, Event.SHARED_WITH_CHOOSER, false);
    }

    private void onSuccessWithEvent(Event event, boolean isMultiple, ShareIntents intents) throws Throwable {
        startChooser(intents, event, isMultiple);
    }

    private void startChooser(ShareIntents intents, @NonNull Event event, boolean isMultiple) {
        Logger.debugWith(ShareWithChooser.class.getSimpleName(), ShareWithChooser::completedMessage);

        Intent intent = createChooserIntent(intents, event, isMultiple);

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        intent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(1)
            .addFlags(2097152);

        // Option intents, such as the clipboard intent from LinkIntentProvider, are shown in the
        // chooser ahead of the regular targets.
        if (intents.hasOptionsIntents()) {
            intent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    intents.getOptionsIntents().toArray( new Intent[] {} )
            );
        }

        context.startActivity(intent);
    }

    /**
     * Checked in this order, so a subtype of an earlier exception class would take that earlier
     * branch; anything unmatched gets the generic failure message.
     */
    private void onError(Throwable error) {
        Logger.errorWithCause(
                ShareWithChooser.class.getSimpleName(),
                ShareWithChooser::errorMessage,
                error
        );
        if (error instanceof NoNetworkException) {
            toaster.showMessage(strings.getString("no_connection_toast"));
        } else if (error instanceof RemoteContentMismatchException) {
                RemoteContentMismatchException nofound = (RemoteContentMismatchException) error;
                // The exception names the plugin to refresh by id; the task queue resolves it so
                // the local-only items can be queued for upload to that source.
                int sourceId = nofound.getRefreshablePluginId();
                SyncSource source = controller.getTaskQueue().getPlugin(sourceId);
                localItemsHandler.scheduleUploads(nofound.getLocalItemIds(), source);
                // The plural form is chosen by the count of local-only items, e.g. 1 versus 3.
                toaster.showMessage(strings.getQuantityString(
                        "native_share_local_only_items",
                        nofound.getLocalItemsCount())
                );
        } else if (error instanceof FullDownloadRequiredException){
                // The message uses the source's label as suffix and the requested item count for
                // the plural form, both set where LocalItemsResolver throws.
                FullDownloadRequiredException missconf = (FullDownloadRequiredException) error;
                toaster.showMessage(
                        strings.getQuantityStringWithSuffix(
                                "native_share_remote_only_items",
                                missconf.sourceName,
                                missconf.itemsCount
                        )
                );
        } else {
            showShareFailed();
        }
    }

    /**
     * doOnSubscribe sits before observeOn, so this runs on the subscribing thread right away,
     * before the intents are ready and before the chooser appears.
     */
    private void onSubscribe(Disposable disposable) {
        Logger.debugWith(ShareWithChooser.class.getSimpleName(), ShareWithChooser::subscribedMessage);
        toaster.showMessage(
                strings.getString("native_share_sent_to_message_content")
        );
    }

    private static String subscribedMessage() {
        return "ShareWithChooser subscribed";
    }

    private static String completedMessage() {
        return "ShareWithChooser completed";
    }

    private static String errorMessage() {
        return "Error sharing with chooser ";
    }

    private void showShareFailed() {
        toaster.showMessage(
                strings.getString("native_share_sent_to_message_content_failed"));
    }

    /**
     * Each instance gets its own UploadScheduler built from the controller, used only by the
     * local-only error branch.
     */
    public static ShareWithChooser create(
            ShareIntentProvider intentProvider,
            Context context,
            ScreenNavigator toaster,
            MessageResolver strings,
            Controller controller) {
        return new ShareWithChooser(
                intentProvider,
                context,
                toaster,
                strings,
                controller,
                new UploadScheduler(controller)
        );
    }

    /**
     * observeOn moves both the success and error handlers to the main thread, since they show
     * messages and start an activity; disposing the returned handle drops a pending result.
     */
    public Disposable share() {
        return intentProvider
            .getIntent()
            .doOnSubscribe(this::onSubscribe)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onSuccess, this::onError);

    }

    /**
     * The lambda captures event and isMultiple so the success handler can pass them on to the
     * chooser's callback.
     */
    public Disposable shareWithEvent(@NonNull Event event, boolean isMultiple) {
        return intentProvider
                .getIntent()
                .doOnSubscribe(this::onSubscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ShareIntents intents) -> this.onSuccessWithEvent(event, isMultiple, intents), this::onError);
    }

}
