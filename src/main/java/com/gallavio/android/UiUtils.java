/*
 * Small Android view helpers. They cover a shared color filter used by applyColorFilter and
 * clearColorFilter, conversion of a long array to a Vector, inserting a Mobile token into a
 * browser user agent, and dp to pixel conversion.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Vector;

public class UiUtils {

    /**
     * Shared by every caller. While it is null, applyColorFilter and clearColorFilter both leave
     * drawables unchanged, even a drawable that already has a filter.
     */
    public static LightingColorFilter colorFilter;

    public static void clearColorFilter(Drawable drawable) {
        if (drawable != null && colorFilter != null){
            drawable.clearColorFilter();
        }
    }

    @SuppressWarnings("javadocs")
    public static Vector<Long> toLongVector(long[] collection) {
        Vector<Long> result = new Vector<Long>(collection.length);
        for (long i : collection) {
            result.add(i);
        }
        return result;
    }

    /**
     * The insertion point is the first space after the Chrome token, or after Version when Chrome
     * is absent. The search starts one character past the token to step over the character that
     * follows it. For example, "... Chrome/90.0 Safari/537.36" becomes "... Chrome/90.0 Mobile
     * Safari/537.36". The input is returned unchanged if neither token is found, if no space
     * follows the token, or if Mobile already appears after that point.
     */
    public static String toMobileUserAgent(String webUserAgent) {
        int insertionExit = -1;

        boolean chromeToken = webUserAgent.contains("Chrome");
        if(chromeToken)
        {
            insertionExit = webUserAgent.indexOf(" ", webUserAgent.indexOf("Chrome") + "Chrome".length() + 1);
        } else {
            boolean versionToken = webUserAgent.contains("Version");
            if(versionToken)
            {
                insertionExit = webUserAgent.indexOf(" ", webUserAgent.indexOf("Version") + "Version".length() + 1);
            }
        }

        boolean hasMobileToken = insertionExit != -1 && webUserAgent.substring(insertionExit).contains("Mobile");
        if(!hasMobileToken && insertionExit != -1)
        {
            String prefix = webUserAgent.substring(0, insertionExit);
            String postFix = webUserAgent.substring(insertionExit);

            StringBuilder finalAgent = new StringBuilder();
            finalAgent.append(prefix);
            finalAgent.append(" ");
            finalAgent.append("Mobile");
            finalAgent.append(postFix);

            return finalAgent.toString();

        } else {
            // there's nothing to do
            return webUserAgent;
        }
    }

    public static int dpToPx(int dp, @NonNull Context context){
        return dpToPx(dp, context.getResources());
    }

    /**
     * The cast truncates toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4.
     */
    public static int dpToPx(int dp, @NonNull Resources resources) {
        float px = dp * resources.getDisplayMetrics().density;
        return (int) px;
    }

    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyColorFilter(Drawable drawable) {
        if (drawable != null && colorFilter != null){
            drawable.setColorFilter(colorFilter);
        }
    }
}
