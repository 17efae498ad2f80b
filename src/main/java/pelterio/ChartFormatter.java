package pelterio;

import chart.Axis;

import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.RadarEntry;

/**
 * Represents different types of values formatter used by different types of
 * charts.
 */

public abstract class ChartFormatter {

    /**
     * Format the value to use in an axis
     */
    public String formatAxisValue(float value, Axis axis) {
        // The axis and pie defaults ignore their extra argument and delegate to formatValue, so
        // one override covers every chart type.
        return formatValue(value);
    }

    /**
     * Format a pie value
     */
    public String formatPieValue(float value, PieEntry pieEntry) {
        return formatValue(value);
    }

    /**
     * Format a value
     */
    public abstract String formatValue(float value);

    /**
     * Format a radar value
     */
    public String formatRadarValue(RadarEntry e) {
        return formatValue(e.c());
    }
}
