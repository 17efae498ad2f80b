package com.altarel.IMP.activity.gallery;

import androidx.core.view.WindowInsetsCompat;

/**
 * A part of the story screen that moves out of the way of the system bars.
 */
public interface WindowInsetsChangeListener {
    void onApplyWindowInsets(WindowInsetsCompat windowInsets);
}
