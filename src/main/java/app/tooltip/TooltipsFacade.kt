/*
 * Forwards tooltip requests to OnboardingTooltips. Only collageTooltip has @JvmStatic, so Java
 * callers reach the puzzle method through TooltipsFacade.Companion.
 */
package app.tooltip

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.skydoves.balloon.Balloon

class TooltipsFacade {
    companion object {
        @JvmStatic
        fun collageTooltip(context: Context, lifecycleOwner: LifecycleOwner?): Balloon {
            return OnboardingTooltips.collageTooltip(context, lifecycleOwner)
        }

        fun createPuzzleCelebrationTooltip(context: Context, lifecycleOwner: LifecycleOwner?): Balloon {
            return OnboardingTooltips.puzzleCelebrationTooltip(context, lifecycleOwner)
        }
    }
}
