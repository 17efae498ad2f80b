/*
 * Helpers that turn plain or HTML strings into text with tappable links and show it in a TextView.
 * createClickableText wraps a string and delegates to addClickableSpan, which can be called again
 * on the same SpannableString to link more phrases. setSpannableText then displays the result.
 * Both setSpannableText and setHtmlText install LinkMovementMethod, without which taps on spans
 * would not reach their click handlers.
 */
package app.factory;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class TextLinkUtils {
    /**
     * Links only the first occurrence of text, found with indexOf, and mutates and returns the
     * same SpannableString. text must occur in wholeText, since a miss gives start -1 and an
     * invalid span range.
     */
    public static SpannableString addClickableSpan(SpannableString ss, String wholeText, String text, Runnable onClick) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                onClick.run();
            }
        };
        int start = wholeText.indexOf(text);
        int end = start + text.length();
        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static SpannableString createClickableText(String wholeText, String text, Runnable onClick) {
        SpannableString ss = new SpannableString(wholeText);
        return addClickableSpan(ss, wholeText, text, onClick);
    }

    public static void setSpannableText(TextView txt, SpannableString ss) {
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setText(ss);
    }

    public static void setHtmlText(TextView txt, String html) {
        Spanned result;
        // On API 24 and later, compact mode separates blockquotes, divs, headings, list items and
        // paragraphs with single line breaks; older versions use the legacy parser with its
        // default spacing.
        int optFlags = Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE |
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING |
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM |
                Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH |
                Html.FROM_HTML_MODE_COMPACT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, optFlags);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        txt.setText(result);

        txt.setClickable(true);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
