/*
 * Holds one subscription as parsed from the server: plan name, renewal and delete dates, status,
 * auto-renewal, an optional remaining time and a migration target. When the server sent a premium
 * block, it also records whether premium is activated and its from/to range. The two constructors
 * differ only in that premium data, and the shorter one leaves activated false and from and to
 * null. A SubscriptionPlan can be attached afterwards, and isDefaultPlan reads it.
 */
package app.account;

import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.util.StringUtil;

import java.util.Optional;

public class SubscriptionState {
        private String planName;
        private final boolean autoRenew;
        private String nextRenewal;
        private String deleteDate;
        private String status;
        /**
         * This is empty when the server omitted the remaining time.
         */
        private Optional<Long> remainingTime;
        private String migrateToPlan;

        /**
         * This stays null until setSubscriptionPlan is called, and the constructors never set it.
         */
        private SubscriptionPlan subscriptionPlan = null;

        private boolean activated;
        private String from;
        private String to;

        public SubscriptionState(String planName, String nextRenewal, String deleteDate, String status, Long remainingTime, String migrateToPlan, boolean autoRenew) {
            this.planName = planName;
            this.nextRenewal = nextRenewal;
            this.status = status;
            this.deleteDate = deleteDate;
            this.activated = false;
            this.remainingTime = Optional.ofNullable(remainingTime);
            this.autoRenew = autoRenew;
            setMigrateToPlan(migrateToPlan);
        }

        /**
         * A null target is stored as an empty string, so the field is never null after
         * construction.
         */
        private void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
            if (migrateToPlan == null) {
                this.migrateToPlan = "";
            }
        }

        public String getDeleteDate() {
            return deleteDate;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getPlanName() {
            return planName;
        }

        public boolean isActivated() {
            return activated;
        }

        public String getTo() {
            return to;
        }

        public Optional<Long> getRemainingTime() {
            return remainingTime;
        }

        public String getStatus() {
            return status;
        }

        public SubscriptionPlan getSubscriptionPlan() {
            return subscriptionPlan;
        }

        /**
         * The stored status is the first argument to StringUtil.equal.
         */
        public boolean matchesStatus(String status) {
            return StringUtil.equal(getStatus(), status);
        }

        public boolean isAutoRenew() {
            return autoRenew;
        }

        /**
         * Returns false while no plan is attached, even if the subscription's own plan is the
         * default.
         */
        public boolean isDefaultPlan() {
            return this.subscriptionPlan != null &&
                    this.subscriptionPlan.getDefault();
        }

        /**
         * Returns true only when a non-blank migration target was sent, so both an absent field
         * and an empty string count as none.
         */
        public boolean hasMigrateToPlan() {

            return !StringUtil.isBlank(migrateToPlan);
        }

        public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan) {
            this.subscriptionPlan = subscriptionPlan;
        }

        public SubscriptionState(String plan, String nextRenewal, String deleteDate, String status, boolean enabled, String from, String to, Long remainingTime, String migrateToPlan, boolean autoRenew) {
            this.planName = plan;
            this.nextRenewal = nextRenewal;
            this.deleteDate = deleteDate;
            this.status = status;
            this.activated = enabled;
            this.from = from;
            this.to = to;
            this.remainingTime = Optional.ofNullable(remainingTime);
            this.autoRenew = autoRenew;
            setMigrateToPlan(migrateToPlan);
        }
    }
