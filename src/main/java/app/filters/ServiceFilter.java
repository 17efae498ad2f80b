/*
 * Filters a view by an external service and fills the service's display name into localized
 * templates for both the display name and the sort key.
 */
package app.filters;

import app.dropped.ExternalService;
import app.localization.MessageResolver;
import com.gallavio.util.StringUtil;

public class ServiceFilter extends ViewFilterBase<ExternalService> {

    public ServiceFilter(ExternalService value) {
        super(value);
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        // The source's item count picks the plural form of the template, and ${SERVICE_NAME} is
        // then replaced wherever it occurs.
        int count = source.getItemCount();

        String serviceFilteredWith =
            resolver.getQuantityString("actionbar_items_filtered_with_service",
                                       count);

        return StringUtil
                .replaceAllOccurrences(serviceFilteredWith, "${SERVICE_NAME}",
                                       value.getDisplayName());
    }

    @Override
    public ID getFilterId() {
        return ID.SERVICE;
    }

    @Override
    public String getSortKey(MessageResolver resolver) {
        // The importing variant is chosen when the controller's event listener reports a change
        // for this service, limited to the storage's single source type. Either key is then
        // resolved by the storage name key.
        String key = controller.getEventListener().isChangedForService(value,
                new java.util.Vector<>(java.util.Collections.singletonList(storage.getSourceType()))) ?
                "source_placeholder_fullview_servicetext_importing" :
                "source_placeholder_fullview_servicetext";
        String sortKey = resolver.getStringForSuffix(key, storage.getNameKey());
        return StringUtil.replaceAllOccurrences(sortKey, "${SERVICE_NAME}", value.getDisplayName());
    }
}
