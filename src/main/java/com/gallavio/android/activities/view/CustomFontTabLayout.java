/*
 * A TabLayout that, when AndroidCustomization enables a custom font, loads "customFont.ttf" from
 * assets once at construction. After every addTab and setupWithViewPager it walks all tab views
 * and sets that typeface on each direct TextView child. With the font disabled the typeface stays
 * null and every pass returns without change.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.AndroidCustomization;
import com.google.android.material.tabs.TabLayout;

public class CustomFontTabLayout extends TabLayout {

    private Typeface customTypeface;

    public CustomFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomFont();
    }

    private void loadCustomFont() {
        AndroidCustomization androidCustomization = new AndroidCustomization(getContext());
        if (androidCustomization.useCustomFont()) {
            // Loaded once per instance. When the customization check is false the field stays
            // null, which makes applyTypeface a no-op.
            customTypeface = Typeface.createFromAsset(getContext().getAssets(), "customFont.ttf");
        }
    }

    private void applyTypeface(ViewGroup tabLayout, int tabIndex) {
        if (customTypeface == null) {
            return;
        }
        // Assumes every child of the strip is a ViewGroup; only its direct TextView children are
        // restyled, not nested ones.
        ViewGroup tabView = (ViewGroup) tabLayout.getChildAt(tabIndex);
        int tabChildrenCount = tabView.getChildCount();
        for (int i = 0; i < tabChildrenCount; i++) {
            View tabChild = tabView.getChildAt(i);
            if (tabChild instanceof TextView) {
                ((TextView) tabChild).setTypeface(customTypeface, Typeface.NORMAL);
            }
        }
    }

    public void applyTypefaceToTabs() {
        // Assumes the layout's first child holds one child view per tab.
        ViewGroup tabLayout = (ViewGroup) getChildAt(0);
        int tabCount = tabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            applyTypeface(tabLayout, i);
        }
    }

    @Override
    public void addTab(@NonNull TabLayout.Tab tab) {
        super.addTab(tab);
        // Restyles every tab, not only the new one, so each addTab costs a pass over all tabs.
        applyTypefaceToTabs();
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Tabs created by the base call get the typeface afterwards.
        applyTypefaceToTabs();
    }
}
