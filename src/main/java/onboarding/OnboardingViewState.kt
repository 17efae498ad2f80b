/*
 * Screen state; every field stays null until a ShowData result fills it.
 */
package onboarding

import onboarding.OnboardingViewModel.Highlights

data class OnboardingViewState(
    val highlights: Highlights? = null,
    val signInPrimaryButton: SignInButton? = null,
    val signInSecondaryButton: SignInButton? = null,
) {
    companion object
}
