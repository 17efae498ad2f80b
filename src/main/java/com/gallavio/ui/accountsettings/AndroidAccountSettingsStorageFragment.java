/*
 * Shows storage usage and subscription status for the account, following a one-way action, state
 * and effect loop. User input is pushed as SubscriptionAction values into a PublishSubject. In
 * onStart that subject is handed to the view model, along with a callback that emits a further
 * action. The view model's states redraw every view in renderStorage, and its one-off effects are
 * split by subtype into dialogs, messages and navigation. Dialog confirmations and menu or button
 * clicks feed more actions back into the same subject. Stream subscriptions made in onStart are
 * held in the inherited getDisposable() container, and each resume requests a Refresh.
 */
package com.gallavio.ui.accountsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.domain.accountsettings.storage.AccountSettingsStorageViewModel;
import com.gallavio.domain.accountsettings.storage.AccountSettingsStorageViewState;
import com.gallavio.domain.accountsettings.storage.SubscriptionAction;
import com.gallavio.domain.accountsettings.storage.SubscriptionEffect;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxUtils;

import app.account.SubscriptionHandler;
import analytics.AnalyticsManager;
import app.view.clicks.ViewClicksKt;
import java.util.Optional;
import app.dialog.AndroidDialogManager;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.display.ScreenNavigator;
import app.factory.ServiceProvider;
import io.reactivex.rxjava3.functions.Consumer;
import app.localization.MessageResolver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import viewmodel.ViewModels;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public class AndroidAccountSettingsStorageFragment extends BasicFragment {

    /**
     * A PublishSubject does not replay, so actions emitted before processIntents subscribes are
     * lost. The Refresh sent in onResume arrives after onStart has connected it.
     */
    private final PublishSubject<SubscriptionAction> actions = PublishSubject.create();

    /**
     * Passed as the factory to ViewModels.get in onStart, which is the only place this method is
     * used.
     */
    private AccountSettingsStorageViewModel createViewModel() {
        return new AccountSettingsStorageViewModel(
                ServiceProvider.createTokenManager(),
                new SubscriptionHandler(Controller.getInstance().getConfiguration()),
                ServiceProvider.createPhotoSyncController(),
                ServiceProvider.createAlbumNotifier(),
                Controller.getInstance().getStorage(),
                Controller.getInstance().getImageCache(),
                AnalyticsManager.monitor,
                Controller.getInstance().getCustomization(),
                ServiceProvider.createAccountLinker()
        );
    }

    //-- Dialogs ---------------------------------------------------

    private void showTerminateDialog(SubscriptionEffect.CancelSubscriptionConfirmation cancelConfirmation) {
        String message = cancelConfirmation.getMessage();
        MessageResolver message$ = Controller.getInstance().getStorage();
        String cancelLabel = message$.getString("terminate_service_dialog_cancel");

        // With a continue button, proceeding emits Start through onCancelConfirmed. Otherwise the
        // dialog only offers the cancel label and has no proceed action.
        if (cancelConfirmation.getShowContinueButton()) {
            String proceedLabel = Controller.getInstance().getStorage().getString("terminate_service_dialog_proceed");
            Runnable onProceed = this::onCancelConfirmed;
            PlatformLocator.getDialogs().createConfirmObservable(
                    getContainerActivity(), null, message, proceedLabel, onProceed, cancelLabel, null
            );
        }
        else {
            PlatformLocator.getDialogs().createConfirmObservable(
                    getContainerActivity(), null, message, null, null, cancelLabel, null
            );
        }
    }

    private void showEmptyTrashDialog(SubscriptionEffect.Dismissed dismissed) {
        // The navigator is looked up when the dialog opens and captured by onProceed for the
        // confirmation check.
        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();

        MessageResolver message$ = Controller.getInstance().getStorage();
        String title = message$.getString("accountsettings_dialog_trash_title");
        String message = message$.getString("accountsettings_dialog_trash_message");
        String yes = message$.getString("accountsettings_dialog_empty_trash_Ok");
        String no = message$.getString("accountsettings_dialog_empty_trash_Cancel");

        Runnable onProceed = () -> onTrashEmptyConfirmed(navigator);

        PlatformLocator.getDialogs().showConfirmation(
                (BaseScreen) getContainerActivity(),
                title, message,
                yes, onProceed,
                no, null
        );
    }

    private void showEmptyTrashFailed(SubscriptionEffect.Confirmed confirmed) {
        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
        navigator.showMessage(
                Controller.getInstance().getStorage().getString("accountsettings_storage_empty_trash_failed")
        );
    }

    private void showTrashMessage(SubscriptionEffect.Cancelled cancelled) {
        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
        navigator.showMessage(
                Controller.getInstance().getStorage().getString("accountsettings_trash_message")
        );
    }

    private void showErrorDialog(SubscriptionEffect.Error error) {
        // The error is logged with its cause, then a localized message chosen from the throwable
        // is shown.
        AppLogger.errorWithCause("AndroidAccountSettingsStorageFragment",
                () -> "Received error",
                error.getThrowable());
        new AndroidDialogManager().showMessage(
                getContainerActivity(),
                ChooseSubscriptionScreenController.getErrorMessage(
                        error.getThrowable(), Controller.getInstance().getStorage()));
    }

    //-- Navigation ------------------------------------------------

    private void openCancelUrl(SubscriptionEffect.ShowCancelSubscriptionUrl cancelUrl) {
        String url = cancelUrl.getUrl();
        AppLogger.info("AndroidAccountSettingsStorageFragment",
                () -> "Opening cancel subscription url: " + url);
        // The URL is handed to the connection provider's showToast.
        Controller.getInstance().getConnectionProvider().showToast(url);
    }

    private void startUpgrade(SubscriptionEffect.Opened screen) {
        // Optional.of throws if the container activity is null, and the cast requires the activity
        // to be a BaseScreen.
        Optional<BaseScreen> screen$ = Optional.of((BaseScreen) getContainerActivity());
        ServiceProvider.createStartupController(screen$).onStart();
    }

    private void showUpdateSucceeded(SubscriptionEffect.Closed closed) {
        MessageResolver strings = Controller.getInstance().getStorage();
        String message = strings.getString("choosesubscription_msgUpdateSucceeded");
        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
        navigator.showMessage(message);
    }

    //-- Callbacks -------------------------------------------------

    private Unit emitEmptyTrashEvent() {
        // Handed to processIntents as a callback. It feeds Retry back into the action stream and
        // returns Unit to satisfy a Kotlin function type.
        actions.onNext(SubscriptionAction.Retry.INSTANCE);
        return Unit.INSTANCE;
    }

    /**
     * An upgrade-button click is mapped to the Dismiss action.
     */
    private static SubscriptionAction.Dismiss upgradeClicked(Unit ignore) throws Throwable {
        return SubscriptionAction.Dismiss.INSTANCE;
    }

    /**
     * A terminate-button click is mapped to the Upgrade action.
     */
    private static SubscriptionAction.Upgrade terminateClicked(Unit ignore) throws Throwable {
        return SubscriptionAction.Upgrade.INSTANCE;
    }

    private void bindActiveSubscription(View activeView, AccountSettingsStorageViewState.SubscriptionViewState active) {
        bindSubscription(activeView, active);
    }

    private void bindInactiveSubscription(View inactiveView, AccountSettingsStorageViewState.SubscriptionViewState inactive) {
        bindSubscription(inactiveView, inactive);
    }

    private void onCancelConfirmed() {
        actions.onNext(SubscriptionAction.Start.INSTANCE);
    }

    private void onTrashEmptyConfirmed(ScreenNavigator navigator) {
        // Stop is emitted only when the navigator reports pending actions; otherwise confirming
        // does nothing.
        if (navigator.hasPendingActions()) {
            actions.onNext(SubscriptionAction.Stop.INSTANCE);
        }
    }

    //-- Data binding ----------------------------------------------

    private void renderStorage(AccountSettingsStorageViewState state) {

        // States can arrive when no view exists, in which case nothing is drawn.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.account_settings_loading).setVisibility(
                state.getLoading() ? View.VISIBLE : View.GONE);

        ((TextView) getView().findViewById(R.id.account_settings_storage_size_title))
                .setText(state.getSubscriptionSize());

        ((ProgressBar) getView().findViewById(R.id.account_settings_storage_size_percentage))
                .setProgress(state.getSubscriptionPercentage());

        // INVISIBLE hides the bar but keeps its layout space, unlike the GONE used for the other
        // views.
        getView().findViewById(R.id.account_settings_storage_size_percentage)
                .setVisibility(state.getProgressVisible() ? View.VISIBLE : View.INVISIBLE);

        ((TextView) getView().findViewById(R.id.account_settings_storage_size_used))
                .setText(state.getSubscriptionSizeUsed());

        ((TextView) getView().findViewById(R.id.account_settings_storage_size_trash))
                .setText(state.getSubscriptionTrashUsed());

        getView().findViewById(R.id.account_settings_upgrade)
                .setVisibility(state.getUpgradeVisible() ? View.VISIBLE : View.GONE);

        getView().findViewById(R.id.account_settings_terminate_subscription)
                .setVisibility(state.getTerminateVisible() ? View.VISIBLE : View.GONE);

        View activeView = getView().findViewById(R.id.account_settings_active_subscription);
        // Both subscription panels are hidden first, so an absent Optional leaves them hidden;
        // bindSubscription makes a panel visible again.
        activeView.setVisibility(View.GONE);
        state.getActiveSubscription().ifPresent(active ->
                bindActiveSubscription(activeView, active)
        );

        View inactiveView = getView().findViewById(R.id.account_settings_inactive_subscription);
        inactiveView.setVisibility(View.GONE);
        state.getUnactiveSubscription().ifPresent(action ->
                bindInactiveSubscription(inactiveView, action)
        );

        TextView terminateStatus = getView().findViewById(R.id.account_settings_terminate_status_text);
        // The text view is hidden when no message is present, so a stale text from an earlier
        // state is never shown.
        terminateStatus.setVisibility(state.getTerminateStatusMessage().isPresent() ? View.VISIBLE : View.GONE);

        state.getTerminateStatusMessage().ifPresent(
                msg -> terminateStatus.setText(msg)
        );

        TextView infoUpgrade = getView().findViewById(R.id.account_settings_info_text);
        infoUpgrade.setVisibility(state.getInfoUpgradeMessage().isPresent() ? View.VISIBLE : View.GONE);

        state.getInfoUpgradeMessage().ifPresent(
                msg -> infoUpgrade.setText(msg)
        );
    }

    private void bindSubscription(View parent, AccountSettingsStorageViewState.SubscriptionViewState subscription) {
        ((TextView) parent.findViewById(R.id.subscription_title)).setText(subscription.getTitle());
        // Active subscriptions get the accent colour for their title, and inactive ones get the
        // light foreground colour.
        int titleColor = getResources().getColor(subscription.isActive() ? R.color.accent : R.color.custom_main_foreground_light_color);
        ((TextView) parent.findViewById(R.id.subscription_title)).setTextColor(titleColor);

        String type;
        if (subscription.isActive()) {
            type = Controller.getInstance().getStorage().getString("account_settings_active_subscription_title");
        }
        else {
            type = Controller.getInstance().getStorage().getString("account_settings_inactive_subscription_title");
        }
        ((TextView) parent.findViewById(R.id.subscription_type)).setText(type);

        ((TextView) parent.findViewById(R.id.subscription_expiration))
                .setText(subscription.getExpiration().orElse(""));

        // The expiration description is shown only for inactive subscriptions, and the panel is
        // revealed last, after all fields are filled.
        parent.findViewById(R.id.subscription_expiration_description).setVisibility(subscription.isActive() ? View.GONE : View.VISIBLE);
        parent.setVisibility(View.VISIBLE);
    }

    //-- View construction ----------------------------------------

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_account_storage, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fra_account_settings_storage, container, false);
        // This flag must be set for the host to call onCreateOptionsMenu and inflate the
        // empty-trash item.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // The event is tracked on every tap, but Terminate is emitted only when the navigator has
        // pending actions. Returning true consumes the selection either way.
        if (menuItem.getItemId() == R.id.menu_account_storage_empty_trash) {
            //empty trash;
            AnalyticsManager.monitor.trackSimpleEvent(Event.EMPTY_TRASH);
            ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
            if (navigator.hasPendingActions()) {
                actions.onNext(SubscriptionAction.Terminate.INSTANCE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the screen reloads when the user returns to it.
        actions.onNext(SubscriptionAction.Refresh.INSTANCE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view model is obtained through ViewModels.get, with createViewModel passed as its
        // factory.
        AccountSettingsStorageViewModel viewModel = ViewModels.get(this,
                AccountSettingsStorageViewModel.class, this::createViewModel);

        //rendering

        Observable<AccountSettingsStorageViewState> states = viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());

        Consumer<Throwable> onError = RxUtils.LOG_ERROR;

        // distinctUntilChanged skips redrawing for equal consecutive states, and observeOn keeps
        // view access on the main thread.
        getDisposable().add(states.subscribe(this::renderStorage, onError));

        //actions

        Observable<SubscriptionEffect> effects = viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread());

        //navigation
        getDisposable().add(effects.ofType(SubscriptionEffect.Opened.class).subscribe(this::startUpgrade, onError));
        // Each effect subtype gets its own ofType subscription on the shared effects stream, so an
        // effect reaches only its matching handler.
        getDisposable().add(effects.ofType(SubscriptionEffect.Closed.class).subscribe(this::showUpdateSucceeded, onError));
        getDisposable().add(effects.ofType(SubscriptionEffect.CancelSubscriptionConfirmation.class).subscribe(this::showTerminateDialog, onError));
        getDisposable().add(effects.ofType(SubscriptionEffect.Dismissed.class).subscribe(this::showEmptyTrashDialog, onError));
        getDisposable().add(effects.ofType(SubscriptionEffect.Cancelled.class).subscribe(this::showTrashMessage, onError));
        getDisposable().add(effects.ofType(SubscriptionEffect.Confirmed.class).subscribe(this::showEmptyTrashFailed, onError));
        getDisposable().add(effects.ofType(SubscriptionEffect.ShowCancelSubscriptionUrl.class).subscribe(this::openCancelUrl, onError));

        getDisposable().add(effects.ofType(SubscriptionEffect.Error.class).subscribe(this::showErrorDialog, onError));

        //view model processing

        viewModel.processIntents(actions, this::emitEmptyTrashEvent);

        //other stuff

        TextView itemTrashExpire = getView().findViewById(R.id.account_settings_storage_item_trash_expire);
        // The expiry in days is cast to int to pick the plural form. The text is hidden when the
        // value is zero or negative, for example 0 days leaves the view GONE.
        int expireInDays = (int) Controller.getInstance().getSystemInformation().getTrashExpireTimeInDays();

        itemTrashExpire.setText(Controller.getInstance().getStorage().getQuantityString("item_trash_expire_message", expireInDays));
        itemTrashExpire.setVisibility(expireInDays > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The clicks are mapped to actions and subscribed straight into the actions subject; these
        // subscriptions are not added to the disposable container.
        ViewClicksKt.clicks(view.findViewById(R.id.account_settings_upgrade))
                .map(AndroidAccountSettingsStorageFragment::upgradeClicked).subscribe(actions);
        ViewClicksKt.clicks(view.findViewById(R.id.account_settings_terminate_subscription))
                .map(AndroidAccountSettingsStorageFragment::terminateClicked).subscribe(actions);
    }
}
