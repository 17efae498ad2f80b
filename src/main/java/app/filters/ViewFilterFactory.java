/*
 * Turns a filter ID and a raw value into the matching filter subclass, then wires it with the view
 * controller, storage, controller and customization given to the constructor. Callers use create;
 * createFilter only chooses the class. The subclasses read these collaborators, for example the
 * storage's name key, the source's item count, the controller's labels and the customization's
 * icon.
 */
package app.filters;

import app.dropped.ExternalService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterCreator;

public class ViewFilterFactory implements ViewFilterCreator {

    private final FullSourceViewController viewContext;
    private final app.plugins.SyncSource sourcePreferences;
    private final Customization customization;
    private final Controller controller;

    public ViewFilterFactory(FullSourceViewController viewContext,
                             app.plugins.SyncSource sourcePreferences,
                             Customization customization,
                             Controller controller) {
        this.viewContext = viewContext;
        this.sourcePreferences = sourcePreferences;
        this.customization = customization;
        this.controller = controller;
    }

    /**
     * Each case casts filterValue to the type its subclass wraps, so a value of another type
     * throws ClassCastException. IDs without a case get a plain ViewFilterBase holding the value
     * as is.
     */
    private ViewFilter createFilter(ViewFilter.ID filterID, Object filterValue) {
        ViewFilter filter;
        switch (filterID) {
            case FILE_EXTENSION:
                filter = new FileExtensionFilter((ExtensionsFilter)filterValue);
                break;
            case MEDIA_TYPE:
                filter = new MediaTypeFilter((String)filterValue);
                break;
            case FAVORITE:
                filter = new FavoriteFilter((Boolean) filterValue);
                break;
            case SERVICE:
                filter = new ServiceFilter((ExternalService)filterValue);
                break;
            case ARTISTS:
                filter = new ArtistsFilter((String)filterValue);
                break;
            case LOCAL_ONLY:
                // LocalOnlyFilter and AlreadyUploadedFilter take a primitive boolean, so the
                // Boolean is unboxed; create has already ruled out null.
                filter = new LocalOnlyFilter((Boolean)filterValue);
                break;
            case LABEL:
                filter = new LabelFilter((Label)filterValue);
                break;
            case DATE_RANGE:
                filter = new DateRangeFilter((DateRange)filterValue);
                break;
            case ALREADY_UPLOADED:
                filter = new AlreadyUploadedFilter((Boolean)filterValue);
                break;
            default:
                filter = new ViewFilterBase<>(filterValue);
                break;
        }

        return filter;
    }

    @Override
    public ViewFilter create(ViewFilter.ID filterID, Object filterValue) {
        // A null value yields no filter at all, so callers must handle a null return.
        if (filterValue == null) {
            return null;
        }
        // Without these four collaborators, subclass methods that read storage, source, controller
        // or customization would have nothing to read. The result of the final setter in the chain
        // is what gets returned.
        ViewFilter filter = createFilter(filterID, filterValue)
            .setSource(viewContext)
            .setStorage(sourcePreferences)
            .setController(controller)
            .setCustomization(customization);
        
        return filter;
    }
}
