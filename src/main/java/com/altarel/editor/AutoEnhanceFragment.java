package com.altarel.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.realtimes.photoutils.PhotoUtils;

/**
 * One-tap enhancement: the preview shows the photo with its levels stretched by PhotoUtils'
 * auto adjustment, and apply hands the enhanced full-size bitmap to the editor.
 */
public class AutoEnhanceFragment extends EditorViewFragmentBase {

    private ImageView imageView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setClickable(true);
        root.setBackgroundColor(0xff000000);
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setGravity(Gravity.CENTER);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addButton(bar, android.R.string.cancel, v -> editor.onEditResultCancel());
        addButton(bar, android.R.string.ok, v -> apply());

        Bitmap bitmap = editor != null ? editor.getBitmap() : null;
        if (bitmap != null) {
            notifyImageReady(bitmap, false);
        }
        return root;
    }

    @Override
    public void notifyImageReady(Bitmap displayBitmap, boolean useOrigImage) {
        if (imageView != null && displayBitmap != null) {
            imageView.setImageBitmap(enhanced(displayBitmap));
        }
    }

    private void apply() {
        Bitmap result = null;
        Exception error = null;
        try {
            result = enhanced(editor.getBitmap());
        } catch (Exception e) {
            error = e;
        }
        editor.onEditResult(result, error);
    }

    // autoAdjust works in place, so it gets a mutable copy.
    private static Bitmap enhanced(Bitmap source) {
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        new PhotoUtils(copy).autoAdjust();
        return copy;
    }

    private static void addButton(LinearLayout bar, int text, View.OnClickListener listener) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
    }
}
