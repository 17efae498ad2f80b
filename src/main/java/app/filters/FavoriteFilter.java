/*
 * A Boolean filter for favorites whose texts all come from the message resolver. The name uses a
 * fixed "favorite" suffix. The description and sort key are chosen by the storage's name key, and
 * the sort key is an empty-view title string.
 */
package app.filters;

import app.localization.MessageResolver;

public class FavoriteFilter extends ViewFilterBase<Boolean> {
    public FavoriteFilter(Boolean value) {
        super(value);
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        return resolver.getPrefixedString("fullsourceview_filter_type", "favorite");
    }

    @Override
    public String getDescription(MessageResolver resolver) {
        return resolver.getPrefixedString("favorite_empty_view_description", storage.getNameKey());
    }

    @Override
    public ID getFilterId() {
        return ID.FAVORITE;
    }

    @Override
    public String getSortKey(MessageResolver resolver) {
        return resolver.getPrefixedString("favorite_empty_view_title", storage.getNameKey());
    }
}
