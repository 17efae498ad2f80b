/*
 * initFromCollage copies the collage's border and takes its padding as scale. It must run before
 * the view is made, because the sliders read both when they are built. Each slider shows its value
 * as a share of its maximum on a 0..100 bar and writes user moves back, scaled by the same
 * maximum. Swatch taps and slider moves change the copy at once. Both buttons only dismiss, so on
 * result 0 it is the caller that has to ignore getBorder and getScale.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Edits the collage border on a copy: its colour (a row of swatches), its width and the cells'
 * corner rounding (two sliders). Done dismisses with 1, cancel with 0; the caller reads
 * getBorder and getScale.
 */
final class BorderEditorController extends ViewController {

    private static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    /**
     * Border width at a full slider; progress p gives p/100 of this.
     */
    private static final float MAX_WIDTH = 0.1f;
    /**
     * Scale at a full slider; progress p gives p/100 of this.
     */
    private static final float MAX_SCALE = 0.5f;

    private PhotoCollageBorder border = new PhotoCollageBorder();
    private float scale;

    void initFromCollage(PhotoCollage collage) {
        border = new PhotoCollageBorder(collage.getLayout().getBorder());
        scale = collage.getLayout().getPadding();
    }

    PhotoCollageBorder getBorder() {
        return border;
    }

    float getScale() {
        return scale;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout swatches = new LinearLayout(inflater.getContext());
        for (final int color : COLORS) {
            View swatch = new View(inflater.getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                // Setting the type as well turns a texture border into a plain colour one.
                border.setType(PhotoCollageBorder.Type.COLOR);
                border.setColor(color);
            });
            // Equal-width swatches, 96 px high.
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, 96, 1f));
        }
        root.addView(swatches);

        // E.g. a width of 0.05 shows at 50; dragging to 30 sets 0.03.
        root.addView(slider(inflater, border.getWidth() / MAX_WIDTH, value -> border.setWidth(value * MAX_WIDTH)));
        root.addView(slider(inflater, scale / MAX_SCALE, value -> scale = value * MAX_SCALE));

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setGravity(Gravity.END);
        buttons.addView(button(inflater, android.R.string.cancel, 0));
        buttons.addView(button(inflater, android.R.string.ok, 1));
        root.addView(buttons);
        return root;
    }

    private interface FractionListener {
        void onFraction(float value);
    }

    private static SeekBar slider(LayoutInflater inflater, float fraction, FractionListener listener) {
        SeekBar bar = new SeekBar(inflater.getContext());
        bar.setMax(100);
        // The fraction is clamped, so a value above the maximum shows as a full bar and one below
        // zero as an empty one.
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are written back, so progress set from code does not overwrite
                // the value with its rounded step.
                if (fromUser) {
                    listener.onFraction(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    private Button button(LayoutInflater inflater, int text, final int result) {
        Button button = new Button(inflater.getContext());
        button.setText(text);
        button.setOnClickListener(v -> dismiss(result));
        return button;
    }
}
