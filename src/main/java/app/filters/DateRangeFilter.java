/*
 * Wraps a DateRange value as a view filter identified as DATE_RANGE, inheriting all display
 * behavior.
 */
package app.filters;

import com.gallavio.client.engine.DateRange;

public class DateRangeFilter extends ViewFilterBase<DateRange> {

    public DateRangeFilter(DateRange value) {
        super(value);
    }

    @Override
    public ID getFilterId() {
        return ID.DATE_RANGE;
    }
}
