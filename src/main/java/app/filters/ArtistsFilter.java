/*
 * Filters a view by an artist string and shows that string as its name, except for one fixed
 * value, which gets a localized page title instead.
 */
package app.filters;

import app.localization.MessageResolver;

public class ArtistsFilter extends ViewFilterBase<String> {

    public ArtistsFilter(String value) {
        super(value);
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        String displayName = value;
        if ("Various Artists".equals(value)) {
            displayName = resolver.getString("various_artists_page_title");
        }
        return displayName;
    }

    @Override
    public ID getFilterId() {
        return ID.ARTISTS;
    }
}
