/*
 * A Boolean view filter identified as LOCAL_ONLY; the primitive constructor argument is boxed.
 */
package app.filters;

public class LocalOnlyFilter extends ViewFilterBase<Boolean> {

    public LocalOnlyFilter(boolean value) {
        super(value);
    }

    @Override
    public ID getFilterId() {
        return ID.LOCAL_ONLY;
    }
}
