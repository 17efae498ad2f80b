/*
 * Describes one downloadable font by provider query, numeric id and family name, and holds the
 * typeface or error code that a font request sets later. The volatile fields let a typeface or
 * error written on a loader thread be seen by readers on other threads.
 */
package com.altarel.IMP.ui.text;

import android.graphics.Typeface;

import androidx.annotation.NonNull;

public class DownloadedFont {
    private final String family;
    private String query;
    private final int id;
    private volatile Typeface typeface;
    private volatile int error;

    public DownloadedFont(String query, int id, @NonNull final String family) {
        this.id = id;
        this.family = family;
        this.query = query;
    }

    @NonNull
    public String getFamily() {
        return family;
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * Style comes from words in the family name: "Roboto Bold Italic" gets BOLD_ITALIC, while
     * plain "Roboto" keeps the typeface as retrieved.
     */
    public void applyStyle(Typeface typeface) {
        if (isBold() && isItalic()) {
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        } else if (isBold()) {
            typeface = Typeface.create(typeface, Typeface.BOLD);
        } else if (isItalic()) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }
        this.typeface = typeface;
    }

    public String getQuery() {
        return query;
    }

    public int getId() {
        return id;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isBold() {
        return family.contains("Bold");
    }

    /**
     * Nothing resets error, so once a failure is recorded the font stays not loaded even if a
     * typeface is set afterwards.
     */
    public boolean isLoaded() {
        return typeface != null && error == 0;
    }

    public boolean isItalic() {
        return family.contains("Italic");
    }
}
