/*
 * Builds the premium upgrade screen. onCreate inflates the binding and fills the main message,
 * replacing the premium symbol placeholder. It shows the upgrade button only when plan selection
 * is enabled, and picks the info or plain message text by whether upgrade is enabled. The
 * collaborators are lazy, so ServiceProvider is asked for each one on its first use, not at
 * construction. A button tap records an analytics event and then calls onStop on the startup
 * controller.
 */
package com.gallavio.android.activities.premiumfeaturehook

import analytics.AnalyticsManager
import android.app.Activity
import android.os.Bundle
import android.view.View
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.LifecycleListener
import com.gallavio.client.controller.SubscriptionFeatures
import com.gallavio.client.customization.Customization
import com.gallavio.ui.common.BasicFragmentActivity
import app.display.BaseScreen
import app.factory.ServiceProvider
import formatting.PremiumSymbolFormatter
import app.localization.MessageResolver
import java.util.Optional as OptionalValue
import app.ui.binding.PremiumFeatureHookBinding

/**
 * Screen opened by the premium feature hooks: shows the premium message and,
 * where available, the button that starts the upgrade to premium.
 */
class PremiumFeatureHookUpgradeScreen: BasicFragmentActivity(), BaseScreen {

    private val localization: MessageResolver by lazy {
        ServiceProvider.getSettings()
    }

    /**
     * Created with this screen wrapped in an Optional, and its onStop is what the upgrade button
     * ends up calling.
     */
    private val subscriptionNavigationHelper: LifecycleListener by lazy {
        ServiceProvider.createStartupController(OptionalValue.of(this))
    }

    private val subscriptionHelper: SubscriptionFeatures by lazy {
        ServiceProvider.createPhotoSyncController()
    }

    private val customization: Customization by lazy {
        ServiceProvider.getCustomization()
    }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: PremiumFeatureHookBinding // ui binding

    /**
     * When true, returns the info text with the literal ${UPGRADE_URL} replaced by
     * customization.infoUpgradeUrl (the backslash keeps Kotlin from treating it as a template);
     * when false, returns the plain message unchanged.
     */
    private fun buildMessageText(isInfoMessage: Boolean): String{
        return if (isInfoMessage) {
            localization.getString("premium_feature_hook_activity_info_text")
                .replace("\${UPGRADE_URL}", customization.infoUpgradeUrl)
        } else {
            localization.getString("premium_feature_hook_activity_message")
        }
    }

    /**
     * The click listener always passes this screen as this0, and v is not read.
     */
    private fun onUpgradeClick(this0: PremiumFeatureHookUpgradeScreen,v: View?) {
        // The event is tracked before onStop, so it is recorded even if onStop leaves the screen.
        this0.trackCheckAvailable()
        this0.subscriptionNavigationHelper.onStop()
    }

    private fun trackCheckAvailable() {
        AnalyticsManager.monitor.trackEvent(Event.PREMIUM_FEATURE_HOOK_CHECK_AVAILABLE)
    }

    private fun trackScreenView() {
        AnalyticsManager.monitor.trackEvent(Event.PREMIUM_FEATURE_HOOK_SCREEN)
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID
    }

    override fun getUiScreen(): Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PremiumFeatureHookBinding.inflate(layoutInflater) // apply view binding
        val rootView: View = binding.root
        setContentView(rootView)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // create main message
        binding.messageMain.text = PremiumSymbolFormatter.replacePlaceholder(
            localization.getString("premium_feature_hook_activity_message_main"),
            "\${PREMIUM_FEATURE_HOOK_SYMBOL}",
            this
        )
        binding.hookButton.setOnClickListener { v ->  onUpgradeClick(this, v) } // start upgrade action
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        binding.hookButton.visibility = if (subscriptionHelper.isPlanSelectionEnabled()) View.VISIBLE else View.GONE
        // This checks isUpgradeEnabled, a separate flag from isPlanSelectionEnabled, so the button
        // and the info text can vary independently.
        binding.message.text = buildMessageText(subscriptionHelper.isUpgradeEnabled()) // info text or plain message

        trackScreenView()
    }

    /**
     * Handle close/back button
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returning true reports the up navigation as handled.
        return true
    }

}
