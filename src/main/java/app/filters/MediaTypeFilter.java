/*
 * Filters by a media type string, which also serves as the suffix for every resolver key it uses:
 * the display name, the empty-view description and the empty-view title returned as sort key.
 */
package app.filters;

import app.localization.MessageResolver;

public class MediaTypeFilter extends ViewFilterBase<String> {

    public MediaTypeFilter(String value) {
        super(value);
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        return resolver.getPrefixedString("fullsourceview_filter_type", value);
    }

    @Override
    public String getDescription(MessageResolver resolver) {
        return resolver.getPrefixedString("mediatype_empty_view_description", value);
    }

    @Override
    public ID getFilterId() {
        return ID.MEDIA_TYPE;
    }

    @Override
    public String getSortKey(MessageResolver resolver) {
        return resolver.getPrefixedString("mediatype_empty_view_title", value);
    }
}
