package app.subscriptionupdate

import android.app.Activity
import android.content.Intent
import app.account.SubscriptionHandler
import app.display.SubscriptionScreen
import com.gallavio.client.controller.Controller
import com.gallavio.subscription.model.Plan

/**
 * Implementation for subscription plan updates which requires the user to confirm the
 * plan update. The user is presented with a confirmation screen. If the user does not
 * confirm, the update is aborted. If the confirmation is positive then the plan update
 * request is sent.
 */
internal class ConfirmingSubscriptionPlanUpdate(
    screen: SubscriptionScreen,
    subscriptionHandler: SubscriptionHandler
) : DefaultSubscriptionPlanUpdate(screen, subscriptionHandler, false) {

    /**
     * Only an OK result from the confirmation screen sends the update. Any other result leaves it
     * unsent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID.ordinal &&
            resultCode == Activity.RESULT_OK) {
            pendingRequest?.let {
                // Calls super because this class's override would open the confirmation screen
                // again.
                super.updatePlan(
                    it.plan,
                    it.availablePlans
                )
            }
        }
    }

    private data class PendingRequest(val plan: Plan, val availablePlans: List<Plan>)

    /**
     * Stores the currently pending request.
     */
    private var pendingRequest: PendingRequest? = null

    /**
     * Overrides the method to show the confirmation screen. Then when the confirmation is
     * received it will call the superclass to perform the plan update
     */
    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        // Kept until the confirmation result arrives. A new call replaces any earlier pending
        // request.
        pendingRequest = PendingRequest(plan, availablePlans)
        displayManager.startScreen(
            Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID,
            screen,
            mapOf("EXTRA_PLAN" to plan)
        )
    }
}
