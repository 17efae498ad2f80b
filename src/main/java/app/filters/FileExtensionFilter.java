/*
 * Filters by an ExtensionsFilter and takes its display name straight from that value. The
 * description is one fixed resolver string. The sort key is the empty-view title picked by the
 * storage's name key through getStringForSuffix.
 */
package app.filters;

import app.localization.MessageResolver;
import com.gallavio.client.controller.ExtensionsFilter;

public class FileExtensionFilter extends ViewFilterBase<ExtensionsFilter> {

    public FileExtensionFilter(ExtensionsFilter value) {
        super(value);
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        return value.getVisibleName();
    }

    @Override
    public String getDescription(MessageResolver resolver) {
        return resolver.getString("fileextension_empty_view_description");
    }

    @Override
    public ID getFilterId() {
        return ID.FILE_EXTENSION;
    }

    @Override
    public String getSortKey(MessageResolver resolver) {
        return resolver.getStringForSuffix("fileextension_empty_view_title",
                                           storage.getNameKey());
    }
}
