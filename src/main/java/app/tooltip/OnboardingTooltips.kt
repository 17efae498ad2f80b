/*
 * Builds two Balloon popups with the skydoves Balloon library, each from a new Builder for the
 * given context and lifecycle owner. The collage balloon uses the collage discovery layout, with a
 * top arrow aligned to the anchor and a heartbeat highlight. The puzzle balloon uses the
 * celebration layout and sets no arrow options. Each call returns a separate Balloon instance.
 */
package app.tooltip

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ethiotelecom.androidsync.R
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonHighlightAnimation

/**
 * Factory for the collage discovery and puzzle celebration balloons.
 */
object OnboardingTooltips {

    fun collageTooltip(
        context: Context,
        lifecycleOwner: LifecycleOwner?
    ): Balloon {
        return Balloon.Builder(context)
            .h1(true)
            .W0(R.color.collage_tooltip_background)
            .t1(Int.MIN_VALUE)
            .g1(Int.MIN_VALUE)
            .j1(R.layout.layout_tooltip_collage_discovery)
            .V0(R.dimen.collage_tooltip_arrow_size)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowOrientation(ArrowOrientation.TOP)
            .l1(R.dimen.collage_tooltip_margin)
            .a1(true)
            .o1(R.dimen.collage_tooltip_padding_bottom)
            .r1(R.dimen.collage_tooltip_padding_top)
            .p1(R.dimen.collage_tooltip_padding_left)
            .q1(R.dimen.collage_tooltip_padding_right)
            .i1(true)
            .n1(R.color.collage_tooltip_overlay)
            .setBalloonHighlightAnimation(
                BalloonHighlightAnimation.HEARTBEAT
            )
            .s1(true)
            .setLifecycleOwner(lifecycleOwner)
            .build()
    }

    fun puzzleCelebrationTooltip(
        context: Context,
        lifecycleOwner: LifecycleOwner?
    ): Balloon {
        return Balloon.Builder(context)
            .h1(false)
            .W0(R.color.puzzle_celebration_tooltip_background)
            .t1(Int.MIN_VALUE)
            .g1(Int.MIN_VALUE)
            .Z0(10f)
            .j1(R.layout.layout_tooltip_puzzle_celebration)
            .i1(true)
            .n1(R.color.puzzle_celebration_overlay)
            .m1(R.dimen.large_toolbar_height)
            .a1(false)
            .e1(false)
            .d1(false)
            .b1(false)
            .c1(false)
            .setLifecycleOwner(lifecycleOwner)
            .build()
    }
}
