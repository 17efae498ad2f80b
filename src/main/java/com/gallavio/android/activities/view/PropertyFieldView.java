/*
 * Common contract for a profile property row, with an editable and a read-only implementation that
 * PropertyView picks between and drives.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

public interface PropertyFieldView {

    void setHint(String hint);

    View getView();

    void setProperty(ProfileProperty profileProperty);

    void setFocusable(boolean focusable);

    void setIconVisibility(int visibility);

    void setText(String text);

    void setIconResource(int resId);

    /**
     * Builds the row's views; both implementations need it before any other call.
     */
    void inflate(ViewGroup parent);
}
