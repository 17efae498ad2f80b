package pelterio;

import java.text.DecimalFormat;

/**
 * Sets a fixed format for displaying float numbers
 * according to the desired number of decimal places.
 */
public class FixedDecimalFormatter extends ChartFormatter {

    /**
     * Number of decimal places to use to display the values
     */
    protected int decimalPlaces;

    /**
     * Formatter to format values
     */
    protected DecimalFormat format;

    /**
     * Build the decimal formatter to use a fixed decimal used
     * for displaying chart values.
     * @param decimalPlaces number of decimal places
     */
    public FixedDecimalFormatter(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        StringBuffer d = new StringBuffer();
        for (int i=0; i<decimalPlaces; ++i) {
            if (i == 0) {
                d.append(".");
            }
            d.append("0");
        }
        // With decimalPlaces 2 the pattern is "###,###,###,##0.00", so 1234.5 shows as "1,234.50".
        // Zero or negative places give whole numbers.
        format = new DecimalFormat("###,###,###,##0" + d.toString());
    }

    @Override
    public String formatValue(float value) {
        return format.format(value);
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }
}
