package com.gallavio.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters of the app's text fields.
 */
public final class InputFilters {

    /**
     * Characters that a name (of a label, album or folder) cannot hold: the ones that file systems
     * reserve.
     */
    private static final String RESERVED_NAME_CHARACTERS = "/\\:*?\"<>|";

    /**
     * Drops reserved and control characters from what is typed or pasted into a name field.
     */
    public static final InputFilter NAME_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (RESERVED_NAME_CHARACTERS.indexOf(c) < 0 && !Character.isISOControl(c)) {
                    kept.append(c);
                }
            }
            // null keeps the input as it is when nothing was dropped.
            return kept.length() == end - start ? null : kept;
        }
    };

    private InputFilters() {
    }
}
