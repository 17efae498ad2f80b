/*
 * Applies custom fonts from app assets to text views, gated by the controller's customization
 * flags. Typefaces are loaded once per asset name and kept in a static cache shared across calls.
 * The bottom navigation path walks the whole view tree and sets its font on every TextView leaf.
 * The toolbar path sets its title font on the first direct TextView child. Each typeface is set
 * through View.post, so it is applied later from the view's message queue.
 */
package app.ui.font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Hashtable;

public class FontUtils {

    /**
     * Keyed by asset path; a failed load is not stored, so it is tried again on the next request.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    /**
     * ViewGroups are recursed into first; since a TextView is not a ViewGroup, only leaf TextViews
     * are styled and other views are skipped.
     */
    private static void applyFontToViews(View view, String fontName, Context context) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                applyFontToViews(child, fontName, context);
            }
        } else if (view instanceof TextView) {
            applyTextViewFont((TextView) view, fontName, context);
        }
    }

    public static Typeface loadTypeface(String fontName, Context context) {
        Typeface tf = typefaceCache.get(fontName);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                // Returns null when the asset cannot be loaded, and callers pass that null
                // straight on to setTypeface.
                return null;
            }
            typefaceCache.put(fontName, tf);
        }
        return tf;
    }

    private static String getBottomNavAppliedMessage() {
        return "BottomNavigationView custom font is used";
    }

    private static String getBottomNavFailedMessage() {
        return "Failed to apply custom font to BottomNavigationView";
    }

    private static void setTypefaceOn(TextView textView, Typeface tf) {
        textView.setTypeface(tf);
    }

    private static String getToolbarAppliedMessage() {
        return "ToolBar custom font is used";
    }

    private static String getTitleNotFoundMessage() {
        return "unable to find textview in title, not applying custom font";
    }

    public static void applyToBottomNavigation(BottomNavigationView navView, Context context) {
        if (navView == null) {
            return;
        }

        if (!Controller.getInstance().getCustomization().isBottomNavFontEnabled()) {
            return;
        }

        Logger.debugWith("FontUtils", FontUtils::getBottomNavAppliedMessage);

        // Exceptions from the tree walk are logged without their cause and then dropped.
        try {
            applyFontToViews(navView, "customFont.ttf", context);
        } catch (Exception e) {
            Logger.errorWith("FontUtils", FontUtils::getBottomNavFailedMessage);
        }
    }

    private static void applyTextViewFont(TextView textView, String fontName, Context context) {
        Typeface tf = loadTypeface(fontName, context);

        textView.post(() -> setTypefaceOn(textView, tf));
    }

    public static void applyToToolbar(Toolbar toolbar, Context context) {
        if (toolbar == null) {
            return;
        }

        if (!Controller.getInstance().getCustomization().useCustomTitleFont()) {
            return;
        }

        Logger.debugWith("FontUtils", FontUtils::getToolbarAppliedMessage);

        TextView titleTextView = null;

        // Only direct children are searched and the first TextView wins; a title nested deeper is
        // not found, and the else branch just logs.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                titleTextView = (TextView) child;
                break;
            }
        }

        if (titleTextView != null) {
            applyTextViewFont(titleTextView, "customTitleFont.ttf", context);
        } else {
            Logger.info("FontUtils", FontUtils::getTitleNotFoundMessage);
        }
    }
}
