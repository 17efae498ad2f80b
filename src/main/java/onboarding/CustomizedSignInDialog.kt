/*
 * Builds the sign-in dialog's two buttons and their navigation targets from customization
 * settings, with labels taken from localization. The inputs are the default auth type, the OAuth
 * login screen type, the mobile-signup flag and the OAuth signup URL. Each getter queries
 * customization again on every access, so results follow current settings and nothing is cached.
 * The button getters and the destination getters branch on the same conditions, so changing one
 * decision tree usually needs the matching change in the other.
 */
package onboarding

import android.content.Intent
import android.net.Uri

import app.localization.MessageResolver

import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.util.StringUtil

/**
 * Supplies the sign-in dialog's buttons and destinations from the customization and localization.
 */
class CustomizedSignInDialog(
    private val customization: Customization,
    private val localization: MessageResolver
) : SignInDialogSource {

    override val primaryButton: SignInButton
        get() {
            val loginType = customization.getDefaultAuthType()
            // 0 means basic login; any other type goes through OAuth
            if (loginType != 0) {
                val oauthlabel = localization.getString("onboarding_sign_in_dialog_login_oauth_button_text")
                return SignInButton(oauthlabel, true)
            }

            // Basic login with signup enabled labels the primary button for signup;
            // loginDestination then routes to the terms screen with signup_on_accept set.
            if (customization.isMobileSignupEnabled()) {
                return SignInButton(
                    localization.getString("onboarding_sign_in_dialog_signup_button_text"),
                    true
                )
            }

            // Reached only for basic login with signup disabled.
            return SignInButton(
                localization.getString("onboarding_sign_in_dialog_login_basic_signup_disabled_button_text"),
                true
            )
        }

    override val secondaryButton: SignInButton
        get() {
            val loginType = customization.getDefaultAuthType()
            if (loginType != 0) {
                val screenType = customization.getOAuthLoginScreenType()
                // MOBILECONNECT yields a blank, false-flagged secondary button, while
                // secondaryDestination still resolves to the MOBILECONNECT login screen.
                if (screenType == Customization.OAuthLoginScreenType.MOBILECONNECT) {
                    return SignInButton("", false)
                }

                val signupUrl = customization.getSignupBrowserUrlForOAuth()
                // Both conditions are required, mirroring secondaryDestination: signup enabled
                // with a blank URL gives a blank button, and the destination falls through to the
                // OAuth2 webview.
                if (customization.isMobileSignupEnabled() && StringUtil.isNotBlank(signupUrl)) {
                    return SignInButton(
                        localization.getString("onboarding_sign_in_dialog_signup_button_text"),
                        true
                    )
                }

                return SignInButton("", false)
            }

            // For basic login, the secondary button carries the basic-login label only when signup
            // is enabled, and its destination is always the login screen.
            if (customization.isMobileSignupEnabled()) {
                return SignInButton(
                    localization.getString("onboarding_sign_in_dialog_login_basic_button_text"),
                    true
                )
            }
            return SignInButton("", false)
        }

    override val loginDestination: NavigationAction
        get() {
            val loginType = customization.getDefaultAuthType()
            if (loginType != 0) {
                val screenType = customization.getOAuthLoginScreenType()
                if (screenType == Customization.OAuthLoginScreenType.MOBILECONNECT) {
                    return NavigationAction.ShowScreen(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN)
                }

                return NavigationAction.ShowScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)
            } else {
                if (customization.isMobileSignupEnabled()) {
                    // The terms screen receives signup_on_accept = true.
                    val params = HashMap<String, Any>()
                    params["signup_on_accept"] = true
                    return NavigationAction.ShowScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, params)
                }

                return NavigationAction.ShowScreen(Controller.ScreenID.LOGIN_SCREEN_ID)
            }

        }

    override val secondaryDestination: NavigationAction
        get() {
            val loginType = customization.getDefaultAuthType()
            if (loginType != 0) {
                val screenType = customization.getOAuthLoginScreenType()

                if (screenType == Customization.OAuthLoginScreenType.MOBILECONNECT) {
                    return NavigationAction.ShowScreen(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN)
                }

                val signupUrl = customization.getSignupBrowserUrlForOAuth()
                if (customization.isMobileSignupEnabled() && StringUtil.isNotBlank(signupUrl)) {
                    // ACTION_VIEW with the parsed signup URL hands the page to whichever activity
                    // handles it, outside the app's own screens.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl))
                    return NavigationAction.StartActivity(i)
                }

                return NavigationAction.ShowScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)
            }

            // Basic login always lands here, regardless of the signup flag.
            return NavigationAction.ShowScreen(Controller.ScreenID.LOGIN_SCREEN_ID)
        }
}
