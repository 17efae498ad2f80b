/*
 * Talks to the server's subscription resources through a SapiHandler: it lists plans, looks up one
 * plan, reads the current subscription and its history, saves a chosen plan and cancels. Every
 * call goes through sendRequest. An error reply is passed to checkResponse, which turns it into a
 * SapiException and can first replace certain codes with a more specific code taken from the error
 * parameters. Successful JSON replies are parsed into SubscriptionPlan, SubscriptionState and
 * SubscriptionDetails objects. refreshSubscriptionState combines the current subscription with the
 * plan list and caches the premium flag, the end date and the plan's display name in the
 * configuration.
 */
package app.account;

import androidx.annotation.NonNull;

import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import org.json.JSONException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.JsonProfileUtil;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;
import app.sapi.SapiError;

/**
 * This class handle the subscription for the client
 *
 */
public class SubscriptionHandler {


    /**
     * When true, getAvailablePlans also returns plans the server marks as not activateable. The
     * value comes from the customization setting, and it is true when no configuration is given.
     */
    private final boolean allowInactivePlans;
    private final Configuration configuration;
    private final SapiHandler sapiHandler;

    
    public SubscriptionHandler(Configuration configuration) {
        this.configuration = configuration;
        // This uses the overridable factory, whose default builds the handler from the
        // configuration's sync settings.
        this.sapiHandler = createSapiHandler(configuration);

        if (null != configuration) {
            allowInactivePlans = configuration.isCustomizationEnabled();
        } else {
            allowInactivePlans = true;
        }
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }


    /**
     * Get the available subscription plans.
     */
    public List<Plan> getAvailablePlans(boolean sortPlansByPrice) throws NotSupportedCallException, Exception {

        Vector<Plan> result = new Vector<>();

        // Requests every plan with no path parameters. A missing reply is logged and reported as
        // null, not as an empty list.
        JsonObject root = sendRequest("subscription/plan", "get", (Vector<String>) null, null, null, "GET");
        if (root == null) {
            Logger.errorWith(SubscriptionHandler.class.getSimpleName(), SubscriptionHandler::noPlansMessage);
            return null;
        }
        // checkResponse throws on both of its branches, so execution only continues past this
        // check for a non-error reply.
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
        JsonObject dataObj = root.getJsonObject("data");
        if (dataObj != null) {
            // Every entry needs name, displayname, description and activateable. Only the plans
            // that are kept also need price and default, while the remaining fields fall back to
            // null or false.
            JsonArray plansArray = dataObj.getJsonArray("plans");
            for (int i = 0; i < plansArray.length(); i++) {
                JsonObject obj = plansArray.getJsonObject(i);
                String name = obj.getString("name");
                String displayName = obj.getString("displayname");
                String description = obj.getString("description");
                String messageCode = obj.has("messagecode") ? obj.getString("messagecode") : null;
                boolean activateable = obj.getBoolean("activateable");
                if (activateable || allowInactivePlans) {
                    // The price arrives as a string. A value that is not numeric throws
                    // NumberFormatException out of the whole call.
                    double price = Double.parseDouble(obj.getString("price"));
                    String currency = obj.has("currency") ? obj.getString("currency") : null;
                    String quota = obj.has("quota") ? obj.getString("quota") : null;
                    String period = obj.has("period") ? obj.getString("period") : null;
                    boolean isDefault = obj.getBoolean("default");
                    boolean nolimit = obj.has("nolimit") ? obj.getBoolean("nolimit") : false;
                    String paymentType = obj.has("paymenttype") ? obj.getString("paymenttype") : null;
                    // Auto-renewal counts as on when the field is absent.
                    boolean autoRenew = obj.optBoolean("isautorenewal", true);
                    Plan plan = new SubscriptionPlan(name, displayName, description, messageCode,
                            price, activateable, currency, quota, period, isDefault, autoRenew);
                    plan.setNolimit(nolimit);
                    plan.setPaymentType(paymentType);
                    // This is an insertion sort: the new plan goes before the first kept plan with
                    // a strictly higher price, so plans with equal prices keep the server's order.
                    // For example, with kept prices 5 and 10, a new 7 lands between them and a new
                    // 10 lands after the existing 10.
                    if (sortPlansByPrice) {
                        boolean addedToVector = false;
                        for (int j = 0; j < result.size(); j++) {
                            // Only SubscriptionPlan instances are ever added to result, so this
                            // cast holds.
                            SubscriptionPlan _plan = (SubscriptionPlan) result.elementAt(j);
                            if (price < _plan.getPrice()) {
                                result.insertElementAt(plan, j);
                                addedToVector = true;
                                break;
                            }
                        }
                        if (!addedToVector) {
                            result.addElement(plan);
                        }

                    } else {
                        result.addElement(plan);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get a subscription plan by name
     */
    public SubscriptionPlan getPlanByName(String name) throws Exception {
        SubscriptionPlan plan = null;
        //
        // Set the parameters
        //
        Vector<String> params = new Vector<String>();
        // The name is sent as a "name=" path parameter on the same plan/get action that
        // getAvailablePlans uses.
        params.addElement("name=" + name);
        JsonObject root = sendRequest("subscription/plan", "get", params, null, null, "GET");
        if (root == null) {
            return null;
        }
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
        JsonObject dataObj = root.getJsonObject("data");
        if (dataObj != null) {
            JsonArray plansArray = dataObj.getJsonArray("plans");
            // Only the first entry is read and any further ones are ignored. Unlike
            // getAvailablePlans, plans that are not activateable are returned regardless of
            // allowInactivePlans.
            JsonObject obj = plansArray.getJsonObject(0);
            String _name = obj.getString("name");
            String displayName = obj.getString("displayname");
            String description = obj.getString("description");
            String messageCode = obj.has("messagecode") ? obj.getString("messagecode") : null;
            boolean activateable = obj.getBoolean("activateable");
            double price = Double.parseDouble(obj.getString("price"));
            String currency = obj.has("currency") ? obj.getString("currency") : null;
            String quota = obj.has("quota") ? obj.getString("quota") : null;
            String period = obj.has("period") ? obj.getString("period") : null;
            boolean isDefault = obj.getBoolean("default");
            boolean nolimit = obj.has("nolimit") ? obj.getBoolean("nolimit") : false;
            String paymentType = obj.has("paymenttype") ? obj.getString("paymenttype") : null;
            boolean autoRenew = obj.optBoolean("isautorenewal", true);

            plan = new SubscriptionPlan(_name, displayName, description, messageCode,
                    price, activateable, currency, quota, period, isDefault, autoRenew);
            plan.setNolimit(nolimit);
            plan.setPaymentType(paymentType);
        }
        // This is null when there is no reply or the reply has no data object.
        return plan;
    }

    /**
     * Retrieve current subscription status
     *
     * @throws Exception
     * @throws IOException
     */
    public SubscriptionState getCurrentSubscription() throws NotSupportedCallException, IOException, Exception {
        // Returns null both when there is no reply and when the reply lacks a data object, but
        // only the second case is logged.
        JsonObject root = sendRequest("subscription", "get", (Vector<String>) null, null, null, "GET");
        if (root == null) {
            return null;
        }
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
        JsonObject dataObj = root.getJsonObject("data");
        if (dataObj != null) {
            // The subscription object is parsed by parseSubscriptionState, which requires its plan
            // and status fields.
            JsonObject subscriptionObj = dataObj.getJsonObject("subscription");
            return parseSubscriptionState(subscriptionObj);
        }
        Logger.errorWith(SubscriptionHandler.class.getSimpleName(), SubscriptionHandler::noCurrentSubscriptionMessage);
        return null;
    }

    public List<SubscriptionState> getSubscriptionHistory() throws Exception {
        JsonObject root = sendRequest("subscription/history", "get", (Vector<String>) null, null, null, "GET");
        // A missing reply gives an empty list, while a reply without a data object gives null
        // after logging, so callers must handle both.
        if (root == null) {
            return new ArrayList<>();
        }
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
        List<SubscriptionState> states = new ArrayList<>();
        JsonObject dataObj = root.getJsonObject("data");
        if (dataObj != null) {
            JsonArray subscriptions = dataObj.getJsonArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++) {
                // Entries keep the server's order.
                states.add(parseSubscriptionState(subscriptions.getJsonObject(i)));
            }
        } else {
            Logger.errorWith(SubscriptionHandler.class.getSimpleName(), SubscriptionHandler::noHistoryMessage);
            return null;
        }
        return states;
    }

    private static String noCurrentSubscriptionMessage() {
        return "Cannot find current subscription in server response";
    }

    private static String noHistoryMessage() {
        return "Cannot find subscription history in server response";
    }

    private static String noPlansMessage() {
        return "Cannot find available subscriptions";
    }

    public Completable saveSubscriptionAsync(Plan plan) {
        // The work runs on the io scheduler when subscribed. The SubscriptionDetails result is
        // discarded, and any exception from the request, checkResponse or parsing becomes the
        // Completable's error.
        return Completable.fromCallable(() -> saveSubscriptionInternal(plan))
                          .subscribeOn(Schedulers.io());
    }

    private SubscriptionDetails saveSubscriptionInternal(Plan plan) throws Exception {
        return saveSubscription(plan);
    }

    /**
     * save the subscription plan selected by the user.
     */
     public SubscriptionDetails saveSubscription(Plan selectedPlan) throws Exception {

        // This builds the body {"data":{"subscription":{"plan":name}}} that is POSTed to the
        // subscription/save action. Only the plan's name is sent.
        String planName = selectedPlan.getName();
        JsonObject subscriptionObj = new JsonObject();
        subscriptionObj.put("plan", planName);
        JsonObject dataObj = new JsonObject();
        dataObj.put("subscription", subscriptionObj);
        JsonObject params = new JsonObject();
        params.put("data", dataObj);
        JsonObject root = sendRequest("subscription", "save", null, null, params, "POST");
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
        // The saved state is read back from data.subscription in the reply.
        return SubscriptionDetails.fromJson(root);
    }

    public void cancelSubscription() throws Exception {
        // Success is silent, and an error reply throws through checkResponse.
        JsonObject root = sendRequest("subscription", "cancel", (Vector) null, null, null, "POST");
        if (SapiError.isErrorResponse(root)) {
            checkResponse(root);
        }
    }


    /**
     * Always throws. It raises a SapiException carrying the error code and cause, or
     * SapiException.Unknown when the code is empty.
     */
    private void checkResponse(JsonObject root) throws SapiException {
        final SapiError apiError = SapiError.fromResponse(root);
        final String errorCode = apiError.getCode();

        final List<String> forwardedErrorCodesWithSubCodes =
                Arrays.asList("SUB-1000", "SUB-1001", "SUB-1002");

        // Only SUB-1000, SUB-1001 and SUB-1002 can take a code from their parameters. For example,
        // SUB-1001 with parameters ["OLU-23"] throws with code OLU-23, while SUB-1003 with the
        // same parameters keeps SUB-1003.
        if(forwardedErrorCodesWithSubCodes.contains(errorCode)) {
            Logger.trace(String.format("result error %s supports custom error code in parameters, checking if we have it", errorCode));
            List<String> apiErrorParams = apiError.getParams();

            if (apiErrorParams != null && !apiErrorParams.isEmpty()) {
                final String firstParam = apiErrorParams.get(0);
                // a first param starting with "OLU-" replaces the error code
                if(firstParam != null && firstParam.startsWith("OLU-")){
                    // The error object is changed in place, so the thrown exception below carries
                    // the replacement code.
                    apiError.setCode(firstParam);
                    Logger.trace(String.format("found possible custom error code (%s) returning exception with this error code", firstParam));
                }
            }
        }

        if (!apiError.getCode().isEmpty()) {
            throw new SapiException(apiError.getCode(), apiError.getCause());
        } else {
            throw new SapiException.Unknown();
        }
    }

    private SubscriptionState parseSubscriptionState(JsonObject obj) throws JSONException {
        // plan and status are required. The two dates become null and the remaining time becomes
        // null when absent, while the migration target becomes an empty string.
        String plan = obj.getString("plan");
        String nextRenewal = obj.has("nextrenewal") ?
                obj.getString("nextrenewal") : null;
        String deleteDate = obj.has("deletedate") ?
                obj.getString("deletedate") : null;
        String status = obj.getString("status");
        boolean autoRenew = obj.optBoolean("isautorenewal", true);
        Long remainingTime = JsonProfileUtil.optLong(obj, "remainingtime", null);
        String migrateToPlan = JsonProfileUtil.optString(obj, "migratetoplan", "");
        // Only a present, non-null premium object selects the constructor that carries enabled,
        // from and to. Without one, activated stays false and from and to stay null.
        if (obj.has("premium")) {
            JsonObject premiumObj = obj.getJsonObject("premium");
            if (null != premiumObj) {
                boolean enabled = premiumObj.getBoolean("enabled");
                String from = premiumObj.getString("from");
                String to = premiumObj.getString("to");
                return new SubscriptionState(plan, nextRenewal, deleteDate, status, enabled, from, to, remainingTime, migrateToPlan, autoRenew);
            }
        }
        return new SubscriptionState(plan, nextRenewal, deleteDate, status, remainingTime, migrateToPlan, autoRenew);
    }

    //
    // Sends a request for the given SAPI resource and action
    //
    private JsonObject sendRequest(String resource, String action, Vector<String> pathParams,
            Hashtable params, JsonObject body, String method) throws Exception {
        // The reply is returned as is, and the read methods treat a null reply as nothing found.
        return sapiHandler.query(resource, action, pathParams, params, body, method);
    }

    /**
     * Caches the premium flag, its end date and the plan's display name in the configuration.
     * Unlike the other writers in this package, it does not call notifyChanged.
     */
    protected void storeSubscriptionState(boolean enabled, String to, String currentSubscriptionName) {
        configuration.setSubscriptionPremiumEnabled(enabled);
        configuration.setSubscriptionPremiumTo(to);
        configuration.setCurrentSubscriptionName(currentSubscriptionName);

    }

    /**
     * Makes two blocking requests in a row. Any exception, including one from either request, is
     * logged and nothing is stored.
     */
    public void refreshSubscriptionState() {
        try {
            SubscriptionState current = getCurrentSubscription();
            // Unsorted, and filtered by allowInactivePlans like any other getAvailablePlans call.
            List<Plan> availablePlans = getAvailablePlans(false);

            String currentSubscriptionName = "";
            if (availablePlans != null) {
                for (Plan plan : availablePlans) {
                    // If several plans match, the last match with a non-empty display name wins.
                    // Otherwise the name stays empty.
                    if (current.getPlanName().equals(plan.getName()) && !"".equals(plan.getDisplayname())) {
                        currentSubscriptionName = plan.getDisplayname();
                    }
                }
            }
            storeSubscriptionState(current.isActivated(), current.getTo(), currentSubscriptionName);
        } catch (Exception e) {
            Logger.errorWithCause(SubscriptionHandler.class.getSimpleName(), SubscriptionHandler::noSubscriptionInfoMessage, e);
        }
    }

    private static String noSubscriptionInfoMessage() {
        return "Cannot find current Subscription Info";
    }

    /**
     * Holds the server's reply to a save, read from data.subscription. status and plan are
     * required, and the other fields are null when absent. Only migrateToPlan, nextRenewal and
     * plan have getters, so activated, status and lastStatusChange are visible only through
     * toString.
     */
    public static class SubscriptionDetails {
        private String migrateToPlan;
        private String nextRenewal;
        private String plan;
        private String activated;
        private String status;
        private String lastStatusChange;

        @NonNull
        public static SubscriptionDetails fromJson(JsonObject root) throws JSONException {

            final SubscriptionDetails subscriptionDetails = new SubscriptionDetails();

            // Expects both a data object and a subscription object inside it.
            final JsonObject subscriptionObj = root.getJsonObject("data").getJsonObject("subscription");

            subscriptionDetails.setLastStatusChange(JsonProfileUtil.optString(subscriptionObj, "laststatuschange", null));
            subscriptionDetails.setMigrateToPlan(JsonProfileUtil.optString(subscriptionObj, "migratetoplan", null));
            subscriptionDetails.setStatus(subscriptionObj.getString("status"));
            subscriptionDetails.setNextRenewal(JsonProfileUtil.optString(subscriptionObj, "nextrenewal", null));
            subscriptionDetails.setActivated(JsonProfileUtil.optString(subscriptionObj, "activated", null));
            subscriptionDetails.setPlan(subscriptionObj.getString("plan"));

            return subscriptionDetails;
        }

        public String getMigrateToPlan() {
            return migrateToPlan;
        }

        public String getNextRenewal() {
            return nextRenewal;
        }

        public String getPlan() {
            return plan;
        }

        public void setActivated(String activated) {
            this.activated = activated;
        }

        public void setLastStatusChange(String lastStatusChange) {
            this.lastStatusChange = lastStatusChange;
        }

        public void setMigrateToPlan(String migrateToPlan) {
            this.migrateToPlan = migrateToPlan;
        }

        public void setNextRenewal(String nextRenewal) {
            this.nextRenewal = nextRenewal;
        }

        public void setPlan(String plan) {
            this.plan = plan;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @NonNull
        @Override
        public String toString() {
            return "Plan: " + plan + ", " +
                    "Migrate to Plane: " + migrateToPlan + ", " +
                    "Activated: " + activated + ", " +
                    "Next Renewal: " + nextRenewal + ", " +
                    "Status: " + status + ", " +
                    "Last Status Change: " + lastStatusChange;
        }


    }
}
