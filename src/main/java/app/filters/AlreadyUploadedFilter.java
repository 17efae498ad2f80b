/*
 * A Boolean view filter whose only own behavior is reporting the ALREADY_UPLOADED id.
 */
package app.filters;

public class AlreadyUploadedFilter extends ViewFilterBase<Boolean> {

    public AlreadyUploadedFilter(boolean value) {
        super(value);
    }

    @Override
    public ID getFilterId() {
        return ID.ALREADY_UPLOADED;
    }
}
