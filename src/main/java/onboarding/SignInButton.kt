/*
 * Pairs a sign-in button's label with whether it is shown.
 */
package onboarding

data class SignInButton(
    val label: String,
    val visible: Boolean
)
