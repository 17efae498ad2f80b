/*
 * Limits a FamilyOrderedView to items whose media_type equals "file"; getFilter returns the
 * condition string.
 */
package app.family;

public class FileMediaTypeFilter extends FamilyOrderedView {

    public FileMediaTypeFilter(FamilyItemsMetadata metadata, FamilyMembers pendingItems) {
        super(metadata, pendingItems);
    }

    @Override
    protected String getFilter() {
            return "media_type"
                    + " = "
                    + '"'
                    + "file"
                    + '"';
    }

}
