/*
 * Asks the user to confirm a subscription plan change, using the Plan passed in the intent extra.
 * onCreate fills the title, description, price and buttons by substituting plan fields into
 * localized templates. Confirm sets RESULT_OK before closing, while cancel, back and up navigation
 * close without a result, so the caller sees a cancelled result.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.display.BaseScreen
import app.ui.binding.SubscriptionPlanUpdateConfirmationBinding
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.subscription.model.Plan
import com.gallavio.ui.common.BasicFragmentActivity

class SubscriptionPlanUpdateConfirmationActivity :
    BasicFragmentActivity(),
    BaseScreen {

    /**
     * The first access happens in onCreate; a missing extra or one that is not a Plan makes the
     * cast throw there.
     */
    private val plan: Plan by lazy {
        intent.getSerializableExtra("EXTRA_PLAN") as Plan
    }
    private val localization by lazy {
        AppInitializer.getInstance().localization
    }
    private lateinit var binding: SubscriptionPlanUpdateConfirmationBinding

    /**
     * Identifies this screen to the Controller through the BaseScreen contract.
     */
    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID

    override fun getUiScreen(): Activity = this

    /**
     * Implements close on button confirm click.
     */
    private fun onConfirmClick(activity: SubscriptionPlanUpdateConfirmationActivity, view: View) {
        // The result must be set before close() finishes the activity so the caller receives OK.
        activity.setResult(Activity.RESULT_OK)
        activity.close()
    }

    /**
     * Implements close on button cancel click.
     */
    private fun onCancelClick(activity: SubscriptionPlanUpdateConfirmationActivity, view: View) {
        // No result is set, so the caller gets the same cancelled outcome as back or up
        // navigation.
        activity.close()
    }

    /**
     * Implements close on back/cancel action.
     */
    private fun close() {
        finish()
    }

    override fun onBackPressed() {
        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SubscriptionPlanUpdateConfirmationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // show back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The escaped dollar keeps the placeholder literal; a template "Switch to
        // ${PLAN_DISPLAY_NAME}" with displayname "Premium" becomes "Switch to Premium", and a
        // template without the placeholder is left unchanged.
        binding.title.text = localization.getString(
            "subscription_plan_update_confirmation_card_title")
            .replace(
                "\${PLAN_DISPLAY_NAME}",
                plan.displayname
            )

        binding.description.text = localization.getString(
            "subscription_plan_update_confirmation_card_description")
            .replace(
                "\${PLAN_DESCRIPTION}",
                plan.description
            )

        // Two chained replaces fill the price and the currency; the price is inserted through
        // toString() with no extra formatting.
        binding.price.text = localization.getString(
            "subscription_plan_update_confirmation_card_price")
            .replace(
                "\${PLAN_PRICE}",
                plan.price.toString()
            ).replace(
                "\${PLAN_CURRENCY}",
                plan.currency
            )

        binding.primaryButton.text = localization.getString(
            "subscription_plan_update_confirmation_button_ok")
            .replace(
                "\${PLAN_PRICE}",
                plan.price.toString()
            ).replace(
                "\${PLAN_CURRENCY}",
                plan.currency
            )

        binding.secondaryButton.text = localization.getString(
            "subscription_plan_update_confirmation_button_cancel")

        binding.primaryButton.setOnClickListener {
            onConfirmClick(this, it)
        }

        binding.secondaryButton.setOnClickListener {
            onCancelClick(this, it)
        }
    }

    /**
     * Returning true reports the up action as handled after the screen closes.
     */
    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }
}
