// Stands in for the IMG.LY PhotoEditor SDK's SeekSlider (ly.img.android.pesdk.ui.widgets), which is not served:
// a horizontal slider for a float value between min and max; dragging it tells the listener.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekSlider extends View {

    public interface OnSeekBarChangeListener {
        void onSeek(SeekSlider bar, float value);

        void onSeekEnd(SeekSlider bar, float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f;
    private float max = 1f;
    private float value = 0f;
    private OnSeekBarChangeListener listener;

    public SeekSlider(Context context) {
        this(context, null);
    }

    public SeekSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    /** Called with each value the user drags to; tells the listener. */
    protected void onUserValue(float value, boolean end) {
        if (listener == null) return;
        if (end) listener.onSeekEnd(this, value);
        else listener.onSeek(this, value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || max == min) return false;
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - getPaddingLeft()) / width));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        setValue(min + fraction * (max - min));
        onUserValue(value, action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        canvas.drawLine(left, y, right, y, paint);
        float fraction = max == min ? 0f : (value - min) / (max - min);
        canvas.drawCircle(left + fraction * (right - left), y, getHeight() / 4f, paint);
    }
}
