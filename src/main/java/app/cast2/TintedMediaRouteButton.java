/*
 * Media route button that tints its remote indicator with a color taken from the current theme.
 */
package app.cast2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.ethiotelecom.androidsync.R;

/**
 * Subclass of media router button with button color tint support
 */

public class TintedMediaRouteButton extends MediaRouteButton {

    public TintedMediaRouteButton(Context context) {
        super(context);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        super.setRemoteIndicatorDrawable(d);
        // A null drawable is still set but not tinted; the tint applies only when the theme
        // defines the color attribute.
        if (d == null) {
            return;
        }
        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(
                R.attr.gallavioMediaRouteButtonColor, typedValue, true)) {
            DrawableCompat.setTint(d, typedValue.data);
        }
    }

}
