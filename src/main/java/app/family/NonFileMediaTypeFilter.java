/*
 * Limits a FamilyOrderedView to items whose media_type is not "file", the opposite of
 * FileMediaTypeFilter.
 */
package app.family;

public class NonFileMediaTypeFilter extends FamilyOrderedView {

    public NonFileMediaTypeFilter(FamilyItemsMetadata metadata, FamilyMembers pendingItems) {
        super(metadata, pendingItems);
    }

    @Override
    protected String getFilter() {
            return "media_type"
                    + " != "
                    + '"'
                    + "file"
                    + '"';
    }

}
