package com.gallavio.client.controller;

import android.content.Intent;

import app.account.AccountQuotaHandler;
import app.account.SubscriptionHandler;
import app.account.SubscriptionState;
import app.account.UserRoleChecker;
import app.display.ScreenNavigator;
import app.display.SubscriptionScreen;
import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;
import app.localization.MessageResolver;
import app.subscriptionupdate.PlanUpdate;
import app.subscriptionupdate.PlanUpdateFactory;

import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import terms.TermsRepository;

import java.util.Optional;

/**
 * Controller for the choose-subscription screen. It loads the current subscription and the
 * available plans on a background thread, and routes numeric action ids from dialogs and the
 * screen through dispatchAction.
 */
public class ChooseSubscriptionScreenController {

    // Host screen and service dependencies
    private final SubscriptionScreen screen;
    private final Configuration configuration;
    private final MessageResolver strings;
    private final ScreenNavigator screenNavigator;
    private final DialogHelper dialogs;
    private final SubscriptionHandler subscriptionService;
    private final UserRoleChecker userRoles;
    private final TermsRepository termsManager;

    // Caller intent, cached plan data, and current subscription
    private final String action;
    /**
     * Sent as the "plan" argument to the terms screen when action 3 runs without a plan.
     */
    private final String defaultPlanName = "notSpecifiedPlan";
    /**
     * Filled by LoadSubscriptionsThread with every available plan except the current one. It is
     * read by findPlanByName and handed to each PlanUpdate.
     */
    private final Vector<Plan> plans = new Vector<>();
    protected Plan currentPlan = null;
    /**
     * Stays null until loading finishes, and also when the server answers SUB-1002.
     */
    protected SubscriptionState subscriptions = null;

    // Factory object used to build a subscription update
    private final PlanUpdateFactory subscriptionRequestFactory;

    // Pending activity-result subscription update and progress dialog ID
    private Optional<PlanUpdate> updateResult = Optional.empty();
    /**
     * Static, so every controller instance shares it. A value of -1 means no wait dialog is open.
     */
    private static int dialogId = -1;

    // Quota checking service
    private final AccountQuotaHandler featureAccess;

    public ChooseSubscriptionScreenController(Controller controller, SubscriptionScreen screen, String action,
            SubscriptionHandler subscriptionService, UserRoleChecker userRoles, TermsRepository termsManager,
            PlanUpdateFactory subscriptionRequestFactory, AccountQuotaHandler featureAccess) {
        configuration = controller.getConfiguration();
        strings = controller.getStorage();
        screenNavigator = controller.getConnectionProvider();
        dialogs = PlatformLocator.getDialogs();
        this.screen = screen;
        this.subscriptionService = subscriptionService;
        this.userRoles = userRoles;
        this.action = action;
        this.termsManager = termsManager;
        this.subscriptionRequestFactory = subscriptionRequestFactory;
        this.featureAccess = featureAccess;
    }

    /**
     * Each call starts a new thread. Results reach the screen through screen.setSubscriptions.
     */
    public void loadSubscriptions() {
        new LoadSubscriptionsThread().start();
    }

    /**
     * The name must match a loaded plan. An unknown name, or a call made before loading finishes,
     * dispatches a null plan.
     */
    public void dispatchActionForPlanName(int actionId, String value) {
        Plan plan = findPlanByName(value);
        dispatchAction(actionId, plan);
    }

    public void dispatchActionWithoutPlan(int actionId) {
        dispatchAction(actionId, null);
    }

    /**
     * Action ids 0 to 7 are handled here. Any other id, including the -1 sent by the dismiss
     * handlers, does nothing. Action 2 needs a non-null plan.
     */
    public void dispatchAction(int actionId, Plan plan) {
        switch (actionId) {
            // Ask for the terms if they aren't accepted yet, else display the subscribe dialog
            case 0:
                // When the terms are already accepted, control falls through to case 1 and shows
                // the subscribe dialog.
                if (!termsManager.isAccepted().blockingGet()) {
                    showTermsDialog(plan);
                    break;
                }
                // falls through

            // Display the subscribe dialog
            case 1:
                // With a null plan, showSubscribeDialog displays nothing.
                showSubscribeDialog(plan);
                break;

            // Update the subscription to the selected plan
            case 2:
                checkAndSubscribe(plan);
                break;

            // Display the terms of service for a specific plan
            case 3:
                Hashtable<String, String> arguments = new Hashtable<>();
                arguments.put("plan", (plan != null) ? plan.getName() : defaultPlanName);

                screenNavigator.showScreen(screen);
                screenNavigator.openWithParams(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID,
                                                                arguments);
                break;

            // Ask for the terms if they aren't accepted yet, else close the screen
            case 4:
                // Case 0 without a plan shows the terms dialog. Accepting it then closes the
                // screen, because acceptTermsAndContinue closes on a null plan.
                if (!termsManager.isAccepted().blockingGet()) {
                    dispatchActionWithoutPlan(0);
                    break;
                }
                dispatchActionWithoutPlan(5);
                break;

            // Close the screen
            case 5:
                closeScreen();
                break;

            // Show the "cancel renewal" dialog
            case 6:
                showCancelRenewalDialog();
                break;

            // Show the "enable renewal" dialog
            case 7:
                showEnableRenewalDialog();
                break;

            default:
                break;
        }
    }

    /* Shows the subscribe dialog after selecting a plan.  Depending on whether
     * a current plan is present, a different subscribe dialog is displayed.
     */
    protected void showSubscribeDialog(Plan plan) {
        String dialogMessage;
        // The wording depends on whether a current plan is known; only that variant names it.
        if (currentPlan != null) {
            dialogMessage = strings.getString("dialog_subscribe_with_current_plan");
            dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${CURRENT_SUBSCRIPTION}",
                                                             currentPlan.getDisplayname());
        } else {
            dialogMessage = strings.getString("dialog_subscribe");
        }
        // No dialog is shown without a plan. Confirming runs action 2 for this plan; cancelling
        // dispatches -1.
        if (plan != null) {
            dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${SUBSCRIPTION}", plan.getDisplayname());
            Runnable selectConfirm = () -> confirmUnsubscribe(plan);
            Runnable selectCancel = () -> dismissUnsubscribeDialog();
            String unsubscribeNote = strings.getString("choosesubscription_unsubscription_confirmation_alert_message_2");
            screenNavigator.showDialogWithOptions(screen, dialogMessage, selectConfirm, selectCancel, unsubscribeNote,
                                                  0L);
        }
    }

    /* Shows the alert requesting whether the user wishes to cancel
     * auto renewal for the current plan.
     */
    protected void showCancelRenewalDialog() {
        // Continue starts UpdateSubscriptionThread, which calls cancelSubscription.
        Runnable selectContinue = () -> startUpdateSubscription();
        Runnable selectCancel = () -> dismissCancelRenewalDialog();
        String dialogMessage = strings.getString("dialog_cancel_renewal");
        // Requires currentPlan and subscriptions to be set, and the next renewal date to parse.
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${CURRENT_PLAN}", currentPlan.getDisplayname());

        // Replace all dynamic message fields
        Calendar expirationCalendar = DateUtil.parseDate(subscriptions.getNextRenewal());
        // The date is reduced to epoch milliseconds, and both placeholders receive the same
        // formatted value.
        String expirationDate = strings.formatNumber(expirationCalendar.getTime().getTime());
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${EXPIRATION_DATE}", expirationDate);
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${NEXT_RENEWAL}", expirationDate);

        // Show the dialog
        screenNavigator.showMultiChoiceDialog(screen, dialogMessage, selectContinue,
                                              strings.getString("dialog_continue"),
                                              selectCancel,
                                              strings.getString("dialog_cancel"),
                                              0L);
    }

    /* Shows the alert requesting whether the user wishes to enable
     * auto renewal for the current plan.
     */
    protected void showEnableRenewalDialog() {
        // Continue re-subscribes to the current plan through the default update.
        Runnable selectContinue = () -> resubscribeCurrentPlan();
        Runnable selectCancel = () -> dismissEnableRenewalDialog();
        String dialogMessage = strings.getString("dialog_enable_renewal");
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${CURRENT_PLAN}", currentPlan.getDisplayname());

        // Replace the <PRICE>, appending a zero to the price if the value is in the tenth place
        String price = String.valueOf(currentPlan.getPrice());
        // Pads one decimal digit to two: "9.5" becomes "9.50". "9.99" and a price without a dot
        // are left unchanged.
        if (price.contains(".")) {
            String tenthPlace = price.substring(price.indexOf("."));
            if (tenthPlace.length() == 2) {
                price += "0";
            }
        }
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${PRICE}", price);

        // Replace the <CURRENCY> and <RENEWAL_DATE> values
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${CURRENCY}", currentPlan.getCurrency());
        // Requires subscriptions to be non-null and to hold a parseable next renewal date.
        Calendar renewal = DateUtil.parseDate(subscriptions.getNextRenewal());
        String renewalDate = strings.formatNumber(renewal.getTime().getTime());
        dialogMessage = StringUtil.replaceAllOccurrences(dialogMessage, "${RENEWAL_DATE}", renewalDate);

        // Show the dialog
        screenNavigator.showMultiChoiceDialog(screen, dialogMessage, selectContinue,
                                              strings.getString("dialog_continue"),
                                              selectCancel,
                                              strings.getString("dialog_cancel"),
                                              0L);
    }

    /* Shows the terms dialog if the user hasn't accepted the terms
     */
    private void showTermsDialog(Plan plan) {
        // The dialog offers three choices. Learn more opens the terms screen (action 3), accept
        // continues, and cancel dispatches -1.
        String terms = strings.getString("accept_terms");
        String termsAndConditions = strings.getString("common_lblTermsAndConditions");
        String confirmation = StringUtil.replaceAllOccurrences(terms, "${TERMS_AND_CONDITIONS}",
                                                               termsAndConditions);
        String accept = strings.getString("accept_button");
        Runnable accepted = () -> acceptTermsAndContinue(plan);
        String cancel = strings.getString("cancel_button");
        Runnable notAccepted = () -> declineTerms();
        Runnable learnMore = () -> showTermsOfService(plan);
        screenNavigator.showChoiceDialog(screen, confirmation, learnMore, termsAndConditions,
                                         accepted, accept, notAccepted, cancel,
                                         0L);
    }

    /* Accepts terms, and upon termination, executes the remaining action
     */
    private void acceptTermsAndContinue(Plan plan) {
        // On success termsError stays null. Any thrown error is reduced to its cause before being
        // mapped.
        Throwable termsError = null;
        try {
            termsManager.acceptTermsAndConditions().blockingAwait();
        } catch (Throwable cause) {
            termsError = cause.getCause();
        }
        // Only USER_DELETED stops the flow after a failure. Any other result continues as if the
        // terms were accepted.
        if (TermsResultMapper.fromError(termsError) == AcceptTermsAndConditionsTaskI.Result.USER_DELETED) {
            dispatchActionWithoutPlan(5);
        } else if (plan == null) {
            dispatchActionWithoutPlan(5);
        } else {
            dispatchAction(1, plan);
        }
    }

    /* Dismisses the terms dialog */
    private void declineTerms() {
        // -1 matches no case, so the dialog is simply left closed.
        dispatchActionWithoutPlan(-1);
    }

    /* Dismisses the subscribe dialog */
    private void dismissUnsubscribeDialog() {
        dispatchActionWithoutPlan(-1);
    }

    /* Confirms the subscribe dialog and updates the subscription to the plan */
    private void confirmUnsubscribe(Plan plan) {
        dispatchAction(2, plan);
    }

    /* Dismisses the cancel renewal dialog */
    private void dismissCancelRenewalDialog() {
        dispatchActionWithoutPlan(-1);
    }

    private void dismissEnableRenewalDialog() {
        dispatchActionWithoutPlan(-1);
    }

    /* Resubscribes to the current plan to resume auto renewal */
    private void resubscribeCurrentPlan() {
        startSubscribe(currentPlan);
    }

    /* Opens the terms of service screen for the plan */
    private void showTermsOfService(Plan plan) {
        dispatchAction(3, plan);
    }

    /* Closes the subscription update screen */
    public void closeScreen() {
        Logger.traceWith("ChooseSubscriptionScreenController", ChooseSubscriptionScreenController::getExitTag);
        screen.close();
    }

    /* Shows the wait dialog while a subscription update is being processed */
    private void showWaitDialog(Runnable action) {
        String pleaseWait = strings.getString("message_please_wait");
        // The id is kept so dismissWaitDialog can close this dialog later.
        dialogId = screenNavigator.showSimpleDialog(screen, pleaseWait, action);
    }

    /* Dismisses the wait dialog upon completion of the subscription update */
    private void dismissWaitDialog() {
        // Calling showScreenForResult with the dialog id closes the wait dialog. Resetting to -1
        // makes a second call do nothing.
        if (dialogId != -1) {
            screenNavigator.dismissProgressDialog(screen, dialogId);
            dialogId = -1;
        }
    }

    /* Builds the log message for the close screen operation */
    private static String getExitTag() {
        return "exit";
    }

    /* Shows an error dialog, and creates a log entry */
    private void showErrorDialog(Exception error) {
        Logger.debugWith("ChooseSubscriptionScreenController", () -> getUpdateFailedMessage());
        String errorMessage = getErrorMessage(error, strings);
        PlatformLocator.getDialogs().showMessage(screen.getUiScreen(), errorMessage);
    }

    /* Retrieves the error message description */
    public static String getErrorMessage(Throwable e, MessageResolver strings) {
        // Tested in this order. Unknown is checked before the general SapiException branch, so
        // Unknown errors always get the generic text and never a code lookup.
        if (e instanceof PaymentRequiredException) {
            return StringUtil.replaceAllOccurrences(strings.getString("choosesubscription_msgUpdateFailed"),
                                                    "${MESSAGE}", strings.getString("status_payment_required"));
        }
        if (e instanceof IOException) {
            return StringUtil.replaceAllOccurrences(strings.getString("choosesubscription_msgUpdateFailed"),
                                                    "${MESSAGE}", strings.getString("status_network_error"));
        }
        if (e instanceof SapiException.Unknown) {
            return strings.getString("choosesubscription_generic_error");
        }
        if (e instanceof SapiException) {
            Logger.info("ChooseSubscriptionScreenController", () -> describeErrorCode(e));
            String str = strings.getSimpleErrorMessage(((SapiException)e).getCode());
            Logger.info("ChooseSubscriptionScreenController", () -> describeErrorString(str));
            // An empty lookup result for the code falls back to the generic text.
            return (str.isEmpty()) ? strings.getString("choosesubscription_generic_error") : str;
        }
        // Any other exception type gets the generic text.
        return strings.getString("choosesubscription_generic_error");
    }

    /* Builds the message description for the update failed log entry */
    private static String getUpdateFailedMessage() {
        return "Subscription update failed";
    }

    /* Builds an error code message description */
    private static String describeErrorCode(Throwable e) {
        return "trying to get string for code " + ((SapiException)e).getCode();
    }

    /* Builds an error code message description */
    private static String describeErrorString(String str) {
        return "got " + str;
    }

    /**
     * The update is recorded before updatePlan runs, so activity results for it are routed by
     * onActivityResult.
     */
    public void startSubscribe(Plan plan) {
        PlanUpdate update = subscriptionRequestFactory.getDefaultUpdate();
        updateResult = Optional.of(update);
        update.updatePlan(plan, plans);
    }

    public void selectPlan(Plan plan) {
        // The "updatePlan" action, or terms already accepted, skips the terms dialog.
        if ((action != null && action.equals("updatePlan")) ||
                termsManager.isAccepted().blockingGet()) {
            dispatchAction(1, plan);
        } else {
            dispatchAction(0, plan);
        }
    }

    /**
     * Exact name match over the loaded plans, returning null if none matches. The current plan is
     * excluded from plans, so its name also returns null.
     */
    protected Plan findPlanByName(String name) {
        for (int i = 0; i < plans.size(); ++i) {
            if (plans.get(i).getName().equals(name)) {
                return plans.get(i);
            }
        }
        return null;
    }

    /* Replaces the current plan's name, price and currency in the message */
    public String formatWithCurrentPlan(String message) {
        // Requires currentPlan. The price padding works as in showEnableRenewalDialog: "9.5"
        // becomes "9.50".
        String formatted = StringUtil.replaceAllOccurrences(message, "${CURRENT_PLAN}", currentPlan.getDisplayname());

        // Append a zero to the price if the value is in the tenth place
        String price = String.valueOf(currentPlan.getPrice());
        if (price.contains(".")) {
            String tenthPlace = price.substring(price.indexOf("."));
            if (tenthPlace.length() == 2) {
                price += "0";
            }
        }
        formatted = StringUtil.replaceAllOccurrences(formatted, "${PRICE}", price);
        return StringUtil.replaceAllOccurrences(formatted, "${CURRENCY}", currentPlan.getCurrency());
    }

    /* Retrieves an error message details */
    private String getActivationErrorMessage(String errorCode) {
        String baseMessage = strings.getString("choosesubscription_msgNotActivatable");
        // A blank code gets the generic error, and the base message is not used.
        if (StringUtil.isBlank(errorCode)) {
            return strings.getString("choosesubscription_generic_error");
        } else {
            String details = strings.getSimpleErrorMessage(errorCode);
            return StringUtil.replaceAllOccurrences(baseMessage, "${DETAILS}", details);
        }
    }

    /* Warns about auto renewal for plans with the NA-005 or NA-006 message code,
        otherwise updates to an activatable plan with the update for its payment type */
    public void checkAndSubscribe(Plan plan) {
        Logger.traceWith("ChooseSubscriptionScreenController", () -> describeUpdate(plan));
        // These codes never call updatePlan. A canceled subscription, no auto-renew, or no loaded
        // subscription only shows a notice. Otherwise, confirming starts UpdateSubscriptionThread.
        // Both paths need currentPlan.
        if ("NA-005".equals(plan.getMessagecode()) ||
                "NA-006".equals(plan.getMessagecode())) {
            boolean isCanceled = (subscriptions != null && subscriptions.matchesStatus("canceled"));
            boolean autoRenew = (subscriptions != null) ? subscriptions.isAutoRenew() : false;
            if (isCanceled || !autoRenew) {
                String dialogMessage = strings.getString("choosesubscription_auto_renewal_cancelled_warning_title");
                dialogMessage = dialogMessage.replace("${NEW_PLAN}", plan.getDisplayname());
                dialogMessage = dialogMessage.replace("${CURRENT_PLAN}", currentPlan.getDisplayname());
                dialogs.showNotice(screen, null, dialogMessage, strings.getString("common_ok"));
            } else {
                String dialogMessage = strings.getString("choosesubscription_auto_renewal_warning_title");
                dialogMessage = dialogMessage.replace("${NEW_PLAN}", plan.getDisplayname());
                dialogMessage = dialogMessage.replace("${CURRENT_PLAN}", currentPlan.getDisplayname());
                Runnable selectConfirm = () -> startUpdateSubscription();
                dialogs.showTwoButtonDialog(screen,
                                            null,
                                            dialogMessage,
                                            strings.getString("choosesubscription_auto_renewal_warning_action_yes"),
                                            selectConfirm,
                                            strings.getString("choosesubscription_auto_renewal_warning_action_cancel"),
                                            null);
            }
        } else if (plan.getActivateable()) {
            // The update type follows the plan's payment type. It is stored so activity results
            // reach it.
            PlanUpdate update = subscriptionRequestFactory.forPaymentType(plan.getPaymentType());
            updateResult = Optional.of(update);
            update.updatePlan(plan, plans);
        } else {
            Logger.info("ChooseSubscriptionScreenController", () -> describeNotActivatable(plan));
            // The plan's message code supplies the error details.
            String message = getActivationErrorMessage(plan.getMessagecode());
            dialogs.showMessage(screen.getUiScreen(), message);
        }
    }

    /* Builds an update request description */
    private static String describeUpdate(Plan plan) {
        return "updateSubscription: " + plan.getName();
    }

    /* Builds a not activatable description */
    private static String describeNotActivatable(Plan plan) {
        return "The selected subscription is not activatable: " + plan.getDisplayname();
    }

    private void startUpdateSubscription() {
        new UpdateSubscriptionThread().start();
    }

    public void setCurrentPlan(Plan currentPlan) {
        this.currentPlan = currentPlan;
    }

    /* Propagates the activity result to the pending subscription update handler*/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no pending update the result is dropped. Only the most recent update receives
        // results, because each new update replaces updateResult.
        updateResult.ifPresent(update -> deliverActivityResult(requestCode, resultCode, data, update));
    }

    /* Delivers the activity result to the subscription update */
    private static void deliverActivityResult(int requestCode, int resultCode, Intent data, PlanUpdate update) {
        update.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the current subscription on a background thread, with a wait dialog that has no
     * cancel action.
     */
    protected class UpdateSubscriptionThread extends Thread {
        @Override
        public void run() {
            try {
                showWaitDialog(null);
                subscriptionService.cancelSubscription();
                showUpdateSucceeded();
            } catch (final Exception e) {
                Logger.errorWithCause("ChooseSubscriptionScreenController", UpdateSubscriptionThread::getChangeFailedMessage, e);
                showErrorDialog(e);
            } finally {
                // Runs on both success and failure, after the success or error dialog has been
                // requested.
                dismissWaitDialog();
            }
        }

        /* Builds the message description for the change failed log entry */
        private static String getChangeFailedMessage() {
            return "Failed to change subscription";
        }

        /* Shows a confirmation message and closes the screen */
        protected void showUpdateSucceeded() {
            Logger.debugWith("ChooseSubscriptionScreenController", UpdateSubscriptionThread::getUpdateSucceededMessage);
            PlatformLocator.getDialogs().showOneButtonDialog(
                screen, null, strings.getString("choosesubscription_msgUpdateSucceeded"),
                strings.getString("dialog_ok"), ChooseSubscriptionScreenController.this::closeScreen);
        }

        /* Builds a successful message description */
        private static String getUpdateSucceededMessage() {
            return "Subscription update succeeded";
        }
    }

    /**
     * Loads the current subscription, the available plans and the quota role, then hands them to
     * the screen.
     */
    private class LoadSubscriptionsThread extends Thread {
        @Override
        public void run() {
            try {
                try {
                    // SUB-1002 is treated as having no current subscription, and subscriptions
                    // keeps its previous value. Other codes reach the outer catch.
                    subscriptions = subscriptionService.getCurrentSubscription();
                } catch (SapiException e) {
                    if (!e.getCode().equals("SUB-1002")) {
                        throw e;
                    }
                }
                List<Plan> allPlans = subscriptionService.getAvailablePlans(true);
                // Must run after the subscription fetch, because the filter compares against
                // subscriptions.
                List<Plan> availablePlans =
                    Observable.fromIterable(allPlans)
                              .filter(this::isNotCurrentPlan)
                              .toList()
                              .blockingGet();
                // Replaces the cached list rather than appending to it.
                plans.clear();
                plans.addAll(availablePlans);
                // Starts quota observation without waiting for it. Errors are only logged.
                featureAccess.observeQuota().subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                boolean isNoQuota = false;
                try {
                    // A failed role lookup is logged and leaves isNoQuota false.
                    isNoQuota = userRoles.hasNoQuotaRole().blockingGet();
                } catch (Throwable e) {
                    Logger.errorWithCause("ChooseSubscriptionScreenController", LoadSubscriptionsThread::getRolesFailedMessage, e);
                }
                if (subscriptions != null) {
                    String planName = subscriptions.getPlanName();

                    // Searches allPlans, because plans no longer holds the current plan. The cast
                    // assumes the matching entry is a SubscriptionPlan.
                    for (Plan plan : allPlans) {
                        if (planName.equals(plan.getName())) {
                            subscriptions.setSubscriptionPlan((SubscriptionPlan)plan);
                            break;
                        }
                    }
                    if (subscriptions.getSubscriptionPlan() == null) {
                        // Fallback lookup by name. If it returns null, the subscription is still
                        // passed to the screen without a plan.
                        SubscriptionPlan plan = subscriptionService.getPlanByName(planName);
                        if (plan != null) {
                            subscriptions.setSubscriptionPlan(plan);
                        }
                    }
                    screen.setSubscriptions(plans, subscriptions, isNoQuota);
                } else {
                    screen.setSubscriptions(plans, null, isNoQuota);
                }
            } catch (Exception e) {
                Logger.errorWithCause("ChooseSubscriptionScreenController", LoadSubscriptionsThread::getRetrieveFailedMessage, e);
                showLoadFailure(e);
            }
        }

        /* Filters a plan to compare the names of the current plan and the compared plan */
        private boolean isNotCurrentPlan(Plan plan) throws Throwable {
            // With no subscription, every plan is kept.
            return subscriptions == null || !plan.getName().equals(subscriptions.getPlanName());
        }

        /* Shows an error dialog that happened while retrieving the subscriptions */
        private void showLoadFailure(Exception e) {
            Logger.debugWith("ChooseSubscriptionScreenController", LoadSubscriptionsThread::getInitFailedMessage);
            final String errorMessage = strings.getString("choosesubscription_msgGetSubscriptionFailed");
            screenNavigator.showError(screen, errorMessage);
            // For the "updatePlan" action the screen is also shown after the error.
            if (action != null && action.equals("updatePlan")) {
                screenNavigator.showScreen(screen);
            }
        }

        /* Builds the message description for the init failed log entry */
        private static String getInitFailedMessage() {
            return "Subscriptions init failed";
        }

        /* Builds the message description for the unable to get user roles log entry */
        private static String getRolesFailedMessage() {
            return "unable to get user roles";
        }

        /* Builds the message description for the retrieve failed log entry */
        private static String getRetrieveFailedMessage() {
            return "Failed to retrieve subscriptions";
        }
    }
}
