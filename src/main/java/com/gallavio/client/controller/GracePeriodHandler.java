/*
 * Decides when to warn a user whose canceled subscription is in its grace period, through a native
 * notification and an in-app dialog. checkNativeNotification looks up the current subscription
 * lazily, asks the role checker whether the user has no quota role, and emits true on a seven-day
 * cadence counted back from the delete date, which triggers the notifier. checkGracePeriod uses
 * the same role check to store or clear the delete date in Configuration and to show the dialog
 * once. Configuration holds the shared state (the notification latch, the popup flag, the stored
 * delete date and the remaining days), and both paths persist it with saveToStorage.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;


import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.util.Calendar;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import app.localization.MessageResolver;

import app.dialog.PlatformLocator;

import app.account.UserRoleChecker;
import app.account.SubscriptionState;
import app.account.SubscriptionHandler;

import app.display.BaseScreen;

public class GracePeriodHandler {
    private final NotificationController notifier;
    private final Configuration configuration;
    private final MessageResolver localization;
    private final SubscriptionHandler subscriptionManager;
    /**
     * Its hasNoQuotaRole Single is what this class treats as being in the grace period.
     */
    private final UserRoleChecker gracePeriodChecker;

    public GracePeriodHandler(NotificationController notifier, Configuration configuration, MessageResolver localization,
            SubscriptionHandler subscriptionManager, UserRoleChecker gracePeriodChecker) {
        this.notifier = notifier;
        this.configuration = configuration;
        this.localization = localization;
        this.subscriptionManager = subscriptionManager;
        this.gracePeriodChecker = gracePeriodChecker;
    }

    private static String subscriptionMessage(SubscriptionState subscription) {
        return "got current subscription: " + subscription;
    }

    private static String noSubscriptionMessage() {
        return "unable to get current subscription";
    }

    private static String notTodayMessage() {
        return "we are in grace period, but today we should not show the notification.";
    }

    private static String notShowingMessage() {
        return "not showing the native notification";
    }

    /**
     * Runs inside the map of the grace-period Single and reads the subscription a second time. The
     * shown flag acts as a latch: with the delete date 14 days away, 14 % 7 is 0, so the first
     * call sets the flag and returns true, and a second call that day finds the flag set and
     * returns false. Only a day with a nonzero remainder, such as 13 giving 6, clears the flag for
     * the next multiple of seven.
     */
    private Boolean shouldShowNativeNotification(Boolean inGracePeriod) throws Throwable {
        SubscriptionState subscription = getCurrentSubscription();
        if (inGracePeriod && subscription.matchesStatus("canceled")) {
            // The notification is shown once every seven days before the end date
            long dayOffset = daysUntil(
                    com.gallavio.util.DateUtil.parseDate(subscription.getDeleteDate()).getTimeInMillis()) % 7L;
            if (dayOffset == 0L && !configuration.isGracePeriodNotificationShown()) {
                com.gallavio.util.Logger.info("GracePeriodHandler", () -> showingNotificationMessage());
                configuration.setGracePeriodNotificationShown(true);
                return Boolean.TRUE;
            }
            // A zero remainder with the flag already set leaves the flag untouched, so it stays
            // set for the rest of that day's checks.
            if (dayOffset != 0L) {
                com.gallavio.util.Logger.info("GracePeriodHandler", () -> notTodayMessage());
                configuration.setGracePeriodNotificationShown(false);
            }
            com.gallavio.util.Logger.info("GracePeriodHandler", () -> notShowingMessage());
            return Boolean.FALSE;
        }
        com.gallavio.util.Logger.info("GracePeriodHandler", () -> notInGracePeriodMessage());
        return Boolean.FALSE;
    }

    /**
     * Without a subscription it emits false straight away and never queries the role checker.
     */
    private SingleSource<Boolean> checkNotification(Boolean hasSubscription) throws Throwable {
        if (hasSubscription) {
            return isInGracePeriod().map(inGracePeriod -> shouldShowNativeNotification(inGracePeriod));
        }
        return Single.just(Boolean.FALSE);
    }

    private static String notInGracePeriodMessage() {
        return "not in grace perdiod, no need to show native notification";
    }

    private static String showingNotificationMessage() {
        return "we are in grace perdiod, we have not shown notification today but we should, returning true";
    }

    private static String showingMessageMessage() {
        return "showing grace period message";
    }

    private static void openPlans(BaseScreen screen) {
        SubscriptionNavigationHelper.create(Optional.of(screen)).onStart();
    }

    private static void onNotNow() {}

    /**
     * Filter predicate that unboxes the emitted Boolean; false values are dropped, so only true
     * reaches showNotification.
     */
    private static boolean isTrue(Boolean value) throws Throwable {
        return value;
    }

    /**
     * The flag is ignored because the filter in checkNativeNotification only lets true through.
     */
    private void showNotification(Boolean show) throws Throwable {
        notifier.showGracePeriodNotification();
    }

    /**
     * fromCallable defers the subscription lookup until subscription, so each call to
     * checkNativeNotification queries the subscription manager afresh.
     */
    private Single<Boolean> checkGracePeriodNotification() {
        return Single.fromCallable(() -> hasSubscription()).flatMap(hasSubscription -> checkNotification(hasSubscription));
    }

    /**
     * Fills ${N} in the localized template with daysLeft, so 5 becomes "5". When plan selection is
     * enabled, the dialog gets plans text that opens the subscription screen and a "not now"
     * dismiss text. Otherwise null is passed as the plans text and the dismiss text stays the
     * plain OK label. Dismissing does nothing in either case.
     */
    private void showGracePeriodMessage(BaseScreen screen, long daysLeft) {
        com.gallavio.util.Logger.info("GracePeriodHandler", () -> showingMessageMessage());
        String message = StringUtil.replaceAllOccurrences(localization.getString("grace_period_message_upon_access"), "${N}",
                Long.toString(daysLeft));
        String cancelText = localization.getString("dialog_ok");
        String plansText;
        if (PlanUpgradePolicy.create().isPlanSelectionEnabled()) {
            plansText = localization.getString("grace_period_message_see_plans");
            cancelText = localization.getString("grace_period_message_see_plans_not_now");
        } else {
            plansText = null;
        }
        PlatformLocator.getDialogs().showConfirmation(screen, null, message, plansText,
                () -> openPlans(screen), cancelText, () -> onNotNow());
    }

    private void showMessageIfNeeded(BaseScreen screen) {
        try {
            // The popup flag is set only after the dialog call returns, so the dialog appears once
            // until something clears the flag; storage is saved either way.
            if (!configuration.isGracePeriodPopupShown()) {
                showGracePeriodMessage(screen, configuration.getGracePeriodRemaining());
                configuration.setGracePeriodPopupShown(true);
            }
            configuration.saveToStorage();
        } catch (Exception e) {
            com.gallavio.util.Logger.error("GracePeriodHandler", () -> planErrorMessage(), e);
        }
    }

    /**
     * Any exception from the subscription manager is logged and turned into null, which
     * hasSubscription reads as no subscription.
     */
    private SubscriptionState getCurrentSubscription() {
        try {
            SubscriptionState subscription = subscriptionManager.getCurrentSubscription();
            com.gallavio.util.Logger.info("GracePeriodHandler", () -> subscriptionMessage(subscription));
            return subscription;
        } catch (Exception e) {
            com.gallavio.util.Logger.error("GracePeriodHandler", () -> noSubscriptionMessage(), e);
            return null;
        }
    }

    /**
     * TimeUnit.toDays truncates toward zero, so 36 hours ahead gives 1, and a moment already
     * passed gives 0 or a negative count.
     */
    private long daysUntil(long timeInMillis) {
        long difference = timeInMillis - Calendar.getInstance().getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(difference);
    }

    private boolean hasSubscription() {
        return getCurrentSubscription() != null;
    }

    private Single<Boolean> isInGracePeriod() {
        return gracePeriodChecker.hasNoQuotaRole();
    }

    private static String subscriptionErrorMessage() {
        return "error checking subscription info ";
    }

    /**
     * Only acts on true. A canceled subscription with a non-blank delete date stores that date and
     * moves on to the one-time dialog; anything else clears the stored date and returns without a
     * dialog. Any exception in this block, including one raised while reading the subscription, is
     * logged here and not passed on to the subscriber.
     */
    private void onGracePeriodStatus(BaseScreen screen, Boolean inGracePeriod) throws Throwable {
        if (inGracePeriod) {
            try {
                SubscriptionState subscription = getCurrentSubscription();
                String endDate = subscription.getDeleteDate();
                if (!subscription.matchesStatus("canceled") || StringUtil.isBlank(endDate)) {
                    configuration.setGracePeriodDeleteDate(null);
                    configuration.saveToStorage();
                    return;
                }
                configuration.setGracePeriodDeleteDate(endDate);
                configuration.saveToStorage();
                showMessageIfNeeded(screen);
            } catch (Exception e) {
                com.gallavio.util.Logger.error("GracePeriodHandler", () -> subscriptionErrorMessage(), e);
            }
        }
    }

    private static String planErrorMessage() {
        return "Failed to retrieve subscription plan";
    }

    /**
     * Does nothing unless the customization enables grace periods. The filter turns a false result
     * into an empty stream, so the notifier runs only for true, and errors go to
     * RxUtils.LOG_ERROR.
     */
    public void checkNativeNotification() {
        if (Controller.getInstance().getCustomization().isGracePeriodEnabled()) {
            checkGracePeriodNotification().filter(show -> isTrue(show)).subscribe(show -> showNotification(show),
                    RxUtils.LOG_ERROR);
        }
    }

    /**
     * The screen is the host for the dialog; the work happens when the role check emits, and
     * errors are logged by RxUtils.LOG_ERROR.
     */
    public void checkGracePeriod(BaseScreen screen) {
        isInGracePeriod().subscribe(inGracePeriod -> onGracePeriodStatus(screen, inGracePeriod),
                RxUtils.LOG_ERROR);
    }
}
