/*
 * Closed set of stateless sign-in flow markers, so a `when` over them can be exhaustive.
 */
package onboarding

sealed class SignInFlow {
    object LoginFlow : SignInFlow()
    object SignInPrimaryButtonPressed : SignInFlow()
    object OAuthFlow : SignInFlow()
}
