/*
 * Lets the user turn the editor's photo by quarter turns and then apply the result. onCreateView
 * builds a black full-screen overlay holding the image and a bottom bar with cancel, turn-left,
 * turn-right and OK buttons. Each turn updates quarterTurns and the counts, then redraws the
 * preview from the unturned display bitmap. Apply rotates the editor's full-size bitmap by the
 * same quarterTurns and hands the result, or the caught exception, to editor.onEditResult.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.extensions.EditorViewFragmentBase;

/**
 * Turns the photo by quarter turns. The preview shows the turned photo; apply hands the turned
 * full-size bitmap to the editor and records the turns in the editor's event.
 */
public class RotationFragment extends EditorViewFragmentBase {

    private ImageView imageView;
    private Bitmap previewBitmap;
    /**
     * Net clockwise turn, always 0 to 3; both the preview and apply rotate by 90 degrees times
     * this.
     */
    private int quarterTurns;
    /**
     * Counts every press in each direction, even presses that cancel each other out; it is added
     * to the editor's event on apply.
     */
    private final PhotoEditorBroadcastEvent.RotateFlipCounts counts = new PhotoEditorBroadcastEvent.RotateFlipCounts();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // A clickable view consumes touch events, so taps on the overlay stop here.
        root.setClickable(true);
        root.setBackgroundColor(0xff000000);
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setGravity(Gravity.CENTER);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addButton(bar, android.R.string.cancel, v -> editor.onEditResultCancel());
        ImageButton left = addIcon(bar, v -> turn(-1));
        // Mirrors the rotate icon so the same drawable points the other way for the left turn.
        left.setScaleX(-1f);
        addIcon(bar, v -> turn(1));
        addButton(bar, android.R.string.ok, v -> apply());

        // Shows the photo at once when the editor already has it; otherwise the preview waits for
        // notifyImageReady.
        Bitmap bitmap = editor != null ? editor.getBitmap() : null;
        if (bitmap != null) {
            notifyImageReady(bitmap, false);
        }
        return root;
    }

    @Override
    public void notifyImageReady(Bitmap displayBitmap, boolean useOrigImage) {
        previewBitmap = displayBitmap;
        showPreview();
    }

    private void turn(int direction) {
        // Adding 4 keeps the sum non-negative before the modulo. From 0, a left turn gives (0 - 1
        // + 4) % 4 = 3, which is three clockwise quarter turns.
        quarterTurns = (quarterTurns + direction + 4) % 4;
        if (direction < 0) {
            counts.rotateLeftCount++;
        } else {
            counts.rotateRightCount++;
        }
        showPreview();
    }

    private void showPreview() {
        // imageView is null before onCreateView and previewBitmap is null until an image arrives.
        // Rotating the stored unturned bitmap each time keeps the turns from piling up.
        if (imageView != null && previewBitmap != null) {
            imageView.setImageBitmap(rotated(previewBitmap, quarterTurns));
        }
    }

    private void apply() {
        Bitmap source = editor.getBitmap();
        Bitmap result = null;
        Exception error = null;
        try {
            result = rotated(source, quarterTurns);
            // Runs after the rotation, so a failed rotation records no counts.
            editor.getBroadcastEvent().addRotateFlipCounts(counts);
        } catch (Exception e) {
            error = e;
        }
        editor.onEditResult(result, error);
    }

    private static Bitmap rotated(Bitmap bitmap, int quarterTurns) {
        // Zero turns returns the same bitmap instance rather than a copy.
        if (quarterTurns == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90f * quarterTurns);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static void addButton(LinearLayout bar, int text, View.OnClickListener listener) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    private static ImageButton addIcon(LinearLayout bar, View.OnClickListener listener) {
        ImageButton button = new ImageButton(bar.getContext());
        button.setImageResource(android.R.drawable.ic_menu_rotate);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }
}
