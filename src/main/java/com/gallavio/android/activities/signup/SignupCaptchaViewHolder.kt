/*
 * Wraps the captcha step of signup. Its views are looked up lazily in the given layout, and it
 * exposes the displayed captcha bitmap and the typed token as properties, each with a matching
 * setter.
 */
package com.gallavio.android.activities.signup

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.ethiotelecom.androidsync.R

internal class SignupCaptchaViewHolder(layout: ViewGroup) : LayoutViewHolder(layout) {

    /**
     * Each view is found only on first access, so the layout must contain these ids by then.
     */
    val imageView by lazy {
        layout.findViewById<ImageView>(R.id.signupscreen_imgcaptcha)
    }
    val tokenView by lazy {
        layout.findViewById<EditText>(R.id.signupscreen_lbltoken)
    }
    val continueButtonView by lazy {
        layout.findViewById<Button>(R.id.signupscreen_btncaptcha)
    }
    val reloadCaptchaButtonView by lazy {
        layout.findViewById<Button>(R.id.signupscreen_btnreloadcaptcha)
    }

    /**
     * Null when the image holds no drawable, or a drawable that is not a BitmapDrawable.
     */
    val captchaBitmap
        get() =
            (imageView.drawable as? BitmapDrawable)?.bitmap

    /**
     * Read fresh from the field on every access.
     */
    val token
        get() =
            tokenView.text.toString()

    fun setCaptchaBitmap(captcha: Bitmap) {
        imageView.setImageBitmap(captcha)
    }

    fun setToken(token: String) {
        tokenView.setText(token)
    }
}
