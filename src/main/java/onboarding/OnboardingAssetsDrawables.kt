/*
 * Holds four integer resource IDs passed together as one immutable value.
 */
package onboarding

data class OnboardingAssetsDrawables(
    val introResId: Int,
    val flashbackResId: Int,
    val searchResId: Int,
    val potdResId: Int
)
