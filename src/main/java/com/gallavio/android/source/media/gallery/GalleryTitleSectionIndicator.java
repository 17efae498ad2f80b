/*
 * Fast-scroller section indicator that forwards position and text to a supplied TextView instead
 * of drawing its own bubble. setX and setY move that view, and setSection shows the title in upper
 * case. showTitle reveals the view only when the supplier returns true, while hideTitle always
 * hides it.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import functional.BundleSupplier;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class GalleryTitleSectionIndicator extends SectionTitleIndicator<String> {

    private final TextView titleView;
    private final BundleSupplier<Boolean> isVisibleSupplier;

    public GalleryTitleSectionIndicator(Context context, @NonNull TextView titleView, BundleSupplier<Boolean> isVisibleSupplier) {
        super(context);
        this.titleView = titleView;
        this.isVisibleSupplier = isVisibleSupplier;
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void showTitle() {
        // The supplier is consulted only when the view is not already visible.
        if (titleView.getVisibility() != View.VISIBLE && isVisibleSupplier.get()) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setX(float v) {
        titleView.setX(v);
    }

    @Override
    public void setY(float v) {
        titleView.setY(v);
    }

    @Override
    public void setSection(String s) {
        // toUpperCase without arguments uses the default locale.
        titleView.setText(s.toUpperCase());
    }
}
