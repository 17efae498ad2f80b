/*
 * Base for the app's view filters, adding an icon lookup: a per-storage default from
 * customization, replaced for services, the video media type and favorites.
 */
package app.filters;

import app.dropped.ExternalService;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.Logger;

import java.util.HashMap;

public class ViewFilterBase<T> extends ViewFilter<T> {
    
    /**
     * Keyed by service name. A name missing from this map is logged lazily and falls back to the
     * transparent color.
     */
    private static final HashMap<String, Integer> serviceIcons = new HashMap<>();
    static {
        serviceIcons.put("dropbox", 2131231702);
    }

    public ViewFilterBase(T value) {
        super(value);
    }

    private static int lookupServiceIcon(String serviceName) {
        Integer icon = serviceIcons.get(serviceName);

        if (icon == null) {
            Logger.info("AndroidViewFilter", () -> missingIconMessage());
            return android.R.color.transparent;
        }

        return icon;
    }

    private static String missingIconMessage() {
        return "service image not found, returning transparent";
    }

    // Returns the drawable resource used as icon for the given filter type
    @Override
    protected int getCountFor(ID extensionId) {
        // The default applies to every other ID and to any MEDIA_TYPE value other than "video".
        // SERVICE casts value to ExternalService, so that case expects that value type.
        int count = (int)customization.getPrimaryIcon(storage.getId()).getValue();
        
        switch (extensionId) {
            case SERVICE:
                ExternalService service = (ExternalService)value;
                count = lookupServiceIcon(service.getServiceName());                
                break;
            case MEDIA_TYPE:
                if ("video".equals(value)) {
                    count = 2131232645;
                }
                break;
            case FAVORITE:
                count = 2131232643;
                break;
            default:
                break;
        }

        return count;
    }
}
