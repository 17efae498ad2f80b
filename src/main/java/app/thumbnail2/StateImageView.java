/*
 * Shows an image whose Android drawable state mirrors a set of on/off thumbnail flags, so a
 * state-list drawable can show one layer per flag. setStateValue posts each change to the UI
 * thread, where applyState stores it, drives the ONGOING blink and calls refreshDrawableState.
 * That makes the framework call onCreateDrawableState, which merges in the attributes of the flags
 * that are on. Visibility changes are posted to the UI thread as well.
 */
package app.thumbnail2;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.gallavio.android.widget.statelayer.ThumbnailState;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class StateImageView extends AppCompatImageView implements ThumbnailStateTarget {

    protected final Activity activity;

    /**
     * Null until first use; once built it holds an entry for every ThumbnailState, seeded with
     * each state's default, so lookups never yield null.
     */
    private Map<ThumbnailState, Boolean> stateValues = null;

    public StateImageView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.setScaleType(ImageView.ScaleType.FIT_START);
    }

    private Map<ThumbnailState, Boolean> getStatesToValue() {
        if (stateValues == null) {
            stateValues = new HashMap<>();
            for (ThumbnailState state : ThumbnailState.values()) {
                stateValues.put(state, state.getDefaultValue());
            }
        }
        return stateValues;
    }

    private void applyState(ThumbnailState state, boolean value) {
        // Only a real change does anything, so repeating an equal value leaves a running animation
        // untouched.
        if (getStatesToValue().get(state) != value) {
            getStatesToValue().put(state, value);
            if (state.equals(ThumbnailState.ONGOING))
                if (value) {
                    clearAnimation();
                    // Fades alpha from 0 to 1 over 1000 ms and back again, forever, until the flag
                    // is cleared.
                    Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
                    blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    blinkAnimation.setDuration(1000); // in ms
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    startAnimation(blinkAnimation);
                } else {
                    clearAnimation();
                    // Ensures full opacity once the fade stops.
                    this.setAlpha(1.0f);
                }
            refreshDrawableState();
        }
    }

    private void setVisibilityNow(int visibility) {
        // Calls the superclass directly; going through the overridden setVisibility would post
        // again without end.
        super.setVisibility(visibility);
    }

    public boolean getStateValue(ThumbnailState state) {
        // Reads the map on the calling thread, so a value posted by setStateValue whose runnable
        // has not yet run is not seen here.
        return getStatesToValue().get(state);
    }

    public void resetMatrix() {
        // Switches to matrix scaling; setTranslate replaces the earlier scale, leaving an identity
        // matrix that draws the image unscaled from the top-left.
        this.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix newMatrix = new Matrix();
        newMatrix.reset();
        newMatrix.setScale(1, 1);
        newMatrix.setTranslate(0, 0);
        this.setImageMatrix(newMatrix);
    }

    public void setStateValue(ThumbnailState state, boolean value) {
        activity.runOnUiThread(() -> applyState(state, value));
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        Vector<Integer> draw = new Vector<>();

        for (ThumbnailState state : this.getStatesToValue().keySet()) {
            if (this.getStatesToValue().get(state)) {
                draw.add(state.getAttributeId());
            }
        }

        // Asks the superclass for room for the caller's extra slots plus one per active flag
        // before merging them in; the order of the added attributes follows the map's iteration.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + draw.size());

        int i = 0;
        int[] x = new int[draw.size()];
        for (Integer value : draw) {
            int attributeId = value;
            x[i++] = attributeId;
        }

        mergeDrawableStates(drawableState, x);

        return drawableState;
    }

    @Override
    public void setVisibility(int visibility) {
        activity.runOnUiThread(() -> setVisibilityNow(visibility));
    }

    public abstract void setIsDropbox(boolean isDropbox);

    public abstract void setItemOverMaxSize(boolean isOverMaxSize);

    public abstract void setOngoing(boolean ongoing);

    public abstract void setOverQuota(boolean overQuota);

    public abstract void setToDownload(boolean isToSync);

    public abstract void setToUpload(boolean isToUpload);


}
