package app.subscriptionupdate

import android.content.Intent
import com.gallavio.subscription.model.Plan

/**
 * Interface to be implemented by objects that allow performing subscription plan updates.
 */
interface PlanUpdate {

    /**
     * Performs the subscription plan update.
     */
    fun updatePlan(plan: Plan, availablePlans: List<Plan>)

    /**
     * Callback to be called when an activity started by this is done
     * and a result is expected.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
