// Stands in for the IMG.LY PhotoEditor SDK's AdjustSlider (ly.img.android.pesdk.ui.widgets), which is not served:
// the slider under the crop tool for a fine rotation; dragging it tells the change listener.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class AdjustSlider extends SeekSlider {

    public interface SliderChangeListener {
        void onSliderValueChanged(AdjustSlider slider, float value, boolean fromUser);
    }

    private SliderChangeListener changeListener;

    public AdjustSlider(Context context) {
        super(context);
    }

    public AdjustSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChangeListener(SliderChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void onUserValue(float value, boolean end) {
        super.onUserValue(value, end);
        if (changeListener != null) changeListener.onSliderValueChanged(this, value, true);
    }
}
