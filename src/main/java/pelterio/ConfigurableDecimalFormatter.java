package pelterio;

import java.text.DecimalFormat;

/**
 * Sets a configurable format to display float numbers with a certain number of
 * decimal places. This formatter allows to configure the number of decimal places
 * during runtime using setDecimalPlaces() method.
 */

public class ConfigurableDecimalFormatter extends ChartFormatter{

    /**
     * Formatter to format values
     */
    protected DecimalFormat format;

    /**
     * Number of decimal places to use to display the values
     */
    protected int decimalPlaces;


    public ConfigurableDecimalFormatter(int decimalPlaces) {
        this.setDecimalPlaces(decimalPlaces);
    }

    public String formatValue(float value) {
        return format.format(value);
    }

    /**
     * Rebuilds the formatter on every call. The constructor relies on this to initialise format
     * before formatValue is used.
     */
    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        StringBuffer d = new StringBuffer();
        for (int i=0; i<decimalPlaces; ++i) {
            if (i == 0) {
                d.append(".");
            }
            d.append("0");
        }
        // Three places yield "###,###,###,##0.000", so 0.5 becomes "0.500". Values of zero or
        // below drop the decimal part.
        format = new DecimalFormat("###,###,###,##0" + d.toString());
    }

}
