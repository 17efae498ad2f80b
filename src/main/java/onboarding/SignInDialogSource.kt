/*
 * Contract for the sign-in dialog's two buttons and their navigation targets.
 */
package onboarding

interface SignInDialogSource {
    val primaryButton: SignInButton
    val secondaryButton: SignInButton
    val loginDestination: NavigationAction
    val secondaryDestination: NavigationAction
}
