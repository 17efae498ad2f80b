// Stand-in for the Balloon tooltip library (com.github.skydoves:balloon, not served on Maven Central),
// under the member names its callers use: a popup holding the given layout on the given
// background, shown below its anchor, over an optional dimming overlay.
package com.skydoves.balloon

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

enum class ArrowOrientation { BOTTOM, TOP, LEFT, RIGHT }

enum class ArrowPositionRules { ALIGN_BALLOON, ALIGN_ANCHOR }

enum class BalloonHighlightAnimation { NONE, HEARTBEAT, SHAKE, BREATH, ROTATE }

/**
 * The builder's arrow, highlight animation, show-again, overlay-click, lifecycle-pause and
 * back-press settings are stored but never read here, so this balloon draws no arrow and runs no
 * animation, and only the owner's destruction dismisses it.
 */
class Balloon private constructor(private val builder: Builder) : DefaultLifecycleObserver {

    private val contentView: View = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null)
    private val frame = FrameLayout(builder.context).apply {
        background = GradientDrawable().apply {
            cornerRadius = builder.cornerRadius
            if (builder.backgroundColorRes != 0) {
                setColor(ContextCompat.getColor(builder.context, builder.backgroundColorRes))
            }
        }
        setPadding(builder.paddingLeft, builder.paddingTop, builder.paddingRight, builder.paddingBottom)
        addView(contentView)
    }
    private val popup = PopupWindow(frame, builder.width, builder.height).apply {
        isOutsideTouchable = builder.dismissWhenTouchOutside
        isFocusable = builder.dismissWhenTouchOutside
    }
    private var overlay: PopupWindow? = null
    private var overlayClickListener: (() -> Unit)? = null

    init {
        builder.lifecycleOwner?.lifecycle?.addObserver(this)
        if (builder.dismissWhenClicked) {
            frame.setOnClickListener { dismiss() }
        }
    }

    fun getContentView(): View = contentView

    /**
     * What a click on the overlay does.
     */
    fun setOnBalloonOverlayClickListener(listener: () -> Unit) {
        overlayClickListener = listener
    }

    fun show(anchor: View) {
        if (builder.visibleOverlay) {
            val dim = View(builder.context).apply {
                if (builder.overlayColorRes != 0) {
                    setBackgroundColor(ContextCompat.getColor(builder.context, builder.overlayColorRes))
                }
                // A click on the overlay only calls the listener here; the library's balloon also
                // dismisses itself on an overlay click by default.
                setOnClickListener { overlayClickListener?.invoke() }
            }
            overlay = PopupWindow(dim, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                setBackgroundDrawable(ColorDrawable(0))
                showAtLocation(anchor.rootView, 0, 0, 0)
            }
        }
        // showAsDropDown lines the balloon's left edge up with the anchor's, where the library's
        // bottom alignment centres the balloon below the anchor.
        popup.showAsDropDown(anchor, 0, builder.margin + builder.marginTop)
    }

    /**
     * Dismisses the balloon and its overlay.
     */
    fun dismiss() {
        popup.dismiss()
        overlay?.dismiss()
        overlay = null
    }

    /** Whether the balloon is shown. */
    val isShowing: Boolean get() = popup.isShowing

    /** What a dismissal of the balloon does. */
    fun setOnBalloonDismissListener(listener: () -> Unit) = popup.setOnDismissListener { listener() }

    /** Shows the balloon below its anchor. */
    fun showAlignBottom(anchor: View) = show(anchor)

    override fun onDestroy(owner: LifecycleOwner) {
        dismiss()
    }

    class Builder(val context: Context) {
        internal var visibleArrow = true
        internal var backgroundColorRes = 0
        internal var width = ViewGroup.LayoutParams.WRAP_CONTENT
        internal var height = ViewGroup.LayoutParams.WRAP_CONTENT
        internal var layoutRes = 0
        internal var arrowSize = 0
        internal var arrowPositionRules = ArrowPositionRules.ALIGN_BALLOON
        internal var arrowOrientation = ArrowOrientation.BOTTOM
        internal var margin = 0
        internal var marginTop = 0
        internal var dismissWhenClicked = false
        internal var paddingBottom = 0
        internal var paddingTop = 0
        internal var paddingLeft = 0
        internal var paddingRight = 0
        internal var visibleOverlay = false
        internal var overlayColorRes = 0
        internal var highlightAnimation = BalloonHighlightAnimation.NONE
        internal var dismissWhenTouchOutside = true
        internal var dismissWhenShowAgain = false
        internal var dismissWhenOverlayClicked = true
        internal var dismissWhenLifecyclePaused = false
        internal var dismissWhenBackPressed = true
        internal var cornerRadius = 0f
        internal var lifecycleOwner: LifecycleOwner? = null

        private fun dimen(res: Int) = context.resources.getDimensionPixelSize(res)

        private fun size(value: Int) = if (value == Int.MIN_VALUE) ViewGroup.LayoutParams.WRAP_CONTENT else value

        /** Whether the arrow shows. */
        fun h1(value: Boolean) = apply { visibleArrow = value }

        /** Background colour resource. */
        fun W0(value: Int) = apply { backgroundColorRes = value }

        /** Width in pixels; Int.MIN_VALUE wraps the content. */
        fun t1(value: Int) = apply { width = size(value) }

        /** Height in pixels; Int.MIN_VALUE wraps the content. */
        fun g1(value: Int) = apply { height = size(value) }

        /** Content layout resource. */
        fun j1(value: Int) = apply { layoutRes = value }

        /** Arrow size dimension resource. */
        fun V0(value: Int) = apply { arrowSize = dimen(value) }

        fun setArrowPositionRules(value: ArrowPositionRules) = apply { arrowPositionRules = value }

        fun setArrowOrientation(value: ArrowOrientation) = apply { arrowOrientation = value }

        /** Margin dimension resource. */
        fun l1(value: Int) = apply { margin = dimen(value) }

        /** Top margin dimension resource. */
        fun m1(value: Int) = apply { marginTop = dimen(value) }

        /** Whether a click on the balloon dismisses it. */
        fun a1(value: Boolean) = apply { dismissWhenClicked = value }

        fun o1(value: Int) = apply { paddingBottom = dimen(value) }

        fun r1(value: Int) = apply { paddingTop = dimen(value) }

        fun p1(value: Int) = apply { paddingLeft = dimen(value) }

        fun q1(value: Int) = apply { paddingRight = dimen(value) }

        /** Whether a dimming overlay covers the screen behind the balloon. */
        fun i1(value: Boolean) = apply { visibleOverlay = value }

        /** Overlay colour resource. */
        fun n1(value: Int) = apply { overlayColorRes = value }

        fun setBalloonHighlightAnimation(value: BalloonHighlightAnimation) = apply { highlightAnimation = value }

        /** Whether a touch outside dismisses the balloon. */
        fun s1(value: Boolean) = apply { dismissWhenTouchOutside = value }

        /** Corner radius in pixels. */
        fun Z0(value: Float) = apply { cornerRadius = value }

        fun e1(value: Boolean) = apply { dismissWhenShowAgain = value }

        fun d1(value: Boolean) = apply { dismissWhenOverlayClicked = value }

        fun b1(value: Boolean) = apply { dismissWhenLifecyclePaused = value }

        fun c1(value: Boolean) = apply { dismissWhenBackPressed = value }

        fun setLifecycleOwner(value: LifecycleOwner?) = apply { lifecycleOwner = value }

        fun build() = Balloon(this)
    }
}
