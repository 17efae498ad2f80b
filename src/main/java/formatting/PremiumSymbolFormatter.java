package formatting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

import com.ethiotelecom.androidsync.R;

/**
 * Puts the premium feature symbol into a text, in place of a placeholder, sized to the text.
 */
public final class PremiumSymbolFormatter {

    private PremiumSymbolFormatter() {
    }

    /**
     * Every occurrence of the placeholder shows the symbol; a text without it is returned as it is.
     */
    public static CharSequence replacePlaceholder(String text, String placeholder, Context context) {
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        int size = (int) (context.getResources().getDisplayMetrics().scaledDensity * 14);
        int start = text.indexOf(placeholder);
        while (start >= 0) {
            Drawable symbol = ContextCompat.getDrawable(context, R.drawable.ic_premium_feature);
            if (symbol != null) {
                symbol.setBounds(0, 0, size, size);
                result.setSpan(new ImageSpan(symbol), start, start + placeholder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = text.indexOf(placeholder, start + placeholder.length());
        }
        return result;
    }
}
