/*
 * Applies form objects to text views. setIconForm builds a jl.a_2 from an IconForm and hands it to
 * a VectorTextView. applyVectorTextViewParams resolves such params into sized, tinted compound
 * drawables plus padding and a content description. applyTextForm copies a TextForm's text and
 * styling. Most values come from one getter, with a second getter used when the first is null.
 */
package app.ui.ext

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.skydoves.balloon.IconForm
import com.skydoves.balloon.IconGravity
import com.skydoves.balloon.TextForm
import com.skydoves.balloon.vectortext.VectorTextView

internal fun TextView.applyVectorTextViewParams(vectorTextViewParams: jl.a_2) {
    // The width is m(), else l() passed through getDimensionPixelSize, else o() passed the same
    // way. The height uses n() and q() but shares o() as its last fallback, so o() alone sizes
    // both sides the same.
    val drawableWidth = vectorTextViewParams.m() ?: vectorTextViewParams.l()
        ?.let { context.resources.getDimensionPixelSize(it) }
        ?: vectorTextViewParams.o()?.let { context.resources.getDimensionPixelSize(it) }

    val drawableHeight = vectorTextViewParams.n() ?: vectorTextViewParams.q()
        ?.let { context.resources.getDimensionPixelSize(it) }
        ?: vectorTextViewParams.o()?.let { context.resources.getDimensionPixelSize(it) }

    // Each of the four sides uses its first getter, else e.a_2.b applied to its second getter.
    // resize acts only when both sizes resolved, tint only when p() is non-null, and a null at any
    // step leaves that side empty.
    val drawableStart = (vectorTextViewParams.h() ?: vectorTextViewParams.i()
        ?.let { e.a_2.b(context, it) })?.resize(
        context,
        drawableWidth,
        drawableHeight
    )?.tint(vectorTextViewParams.p())

    val drawableEnd = (vectorTextViewParams.f() ?: vectorTextViewParams.g()
        ?.let { e.a_2.b(context, it) })?.resize(
        context,
        drawableWidth,
        drawableHeight
    )?.tint(vectorTextViewParams.p())

    val drawableBottom = (vectorTextViewParams.d() ?: vectorTextViewParams.e()
        ?.let { e.a_2.b(context, it) })?.resize(
        context,
        drawableWidth,
        drawableHeight
    )?.tint(vectorTextViewParams.p())

    val drawableTop = (vectorTextViewParams.j() ?: vectorTextViewParams.k()
        ?.let { e.a_2.b(context, it) })?.resize(
        context,
        drawableWidth,
        drawableHeight
    )?.tint(vectorTextViewParams.p())

    // The arguments go left, top, right, bottom, so when r() is true the end drawable lands on the
    // left and the start one on the right.
    if (vectorTextViewParams.r()) {
        setCompoundDrawablesWithIntrinsicBounds(
            drawableEnd,
            drawableTop,
            drawableStart,
            drawableBottom
        )
    } else {
        setCompoundDrawablesWithIntrinsicBounds(
            drawableStart,
            drawableTop,
            drawableEnd,
            drawableBottom
        )
    }

    // A direct a() wins over the b() dimension resource; when both are null, the padding keeps its
    // current value.
    vectorTextViewParams.a()?.let {
        compoundDrawablePadding = it
    } ?: vectorTextViewParams.b()?.let {
        compoundDrawablePadding = context.resources.getDimensionPixelSize(it)
    }
    contentDescription = vectorTextViewParams.c()
}

internal fun VectorTextView.setIconForm(iconForm: IconForm) {
    // Without a() nothing is built or set. In the constructor, Int.MIN_VALUE from c() becomes
    // null.
    if (iconForm.a() != null) {
        val drawableTextViewParams = jl.a_2(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            iconForm.d(),
            iconForm.g(),
            iconForm.h(),
            iconForm.f(),
            null,
            iconForm.c().takeIf { it != Int.MIN_VALUE },
        )
        // The a() and b() pair goes to a different pair of setters for each gravity; any other
        // gravity leaves them unset, but the params are still applied.
        when (iconForm.e()) {
            IconGravity.START -> {
                drawableTextViewParams.w(iconForm.a())
                drawableTextViewParams.x(iconForm.b())
            }
            IconGravity.TOP -> {
                drawableTextViewParams.y(iconForm.a())
                drawableTextViewParams.z(iconForm.b())
            }
            IconGravity.BOTTOM -> {
                drawableTextViewParams.s(iconForm.a())
                drawableTextViewParams.t(iconForm.b())
            }
            IconGravity.END -> {
                drawableTextViewParams.u(iconForm.a())
                drawableTextViewParams.v(iconForm.b())
            }
            else -> {
                // noop
            }
        }
        this.setDrawableTextViewParams(drawableTextViewParams)
    }
}

internal fun TextView.applyTextForm(textForm: TextForm) {

    // When e() is true, b() is flattened with toString and then parsed as HTML, so any spans
    // already on b() are lost.
    val text = if (textForm.e()) {
        textForm.b().toString().fromHTML()
    } else {
        textForm.b()
    }
    setText(text)
    textSize = textForm.g()
    gravity = textForm.d()
    setTextColor(textForm.c())

    // f() is added as extra line spacing in pixels, with a multiplier of 1.0.
    textForm.f()?.let { setLineSpacing(it.toFloat(), 1.0f) }
    // A given typeface replaces the current one; otherwise the current typeface keeps its family
    // and gets the h() style.
    textForm.i()?.let { typeface = it } ?: setTypeface(typeface, textForm.h())
    textForm.a()?.let { movementMethod = it }
}

@Suppress("DEPRECATION")
private fun String.fromHTML(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
