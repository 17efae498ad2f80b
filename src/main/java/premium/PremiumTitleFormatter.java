package premium;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.ethiotelecom.androidsync.R;

/**
 * Marks a title as a premium feature that a plan upgrade unlocks: the title followed by the premium
 * symbol, sized to the text.
 */
public final class PremiumTitleFormatter {

    private PremiumTitleFormatter() {
    }

    public static CharSequence format(CharSequence title, Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder(title).append("  ");
        Drawable symbol = ContextCompat.getDrawable(context, R.drawable.ic_premium_feature);
        if (symbol != null) {
            int size = (int) (context.getResources().getDisplayMetrics().scaledDensity * 14);
            symbol.setBounds(0, 0, size, size);
            text.setSpan(new ImageSpan(symbol), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
