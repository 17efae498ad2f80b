/*
 * Filters and classifies cached external services. listAvailableServices takes the repository's
 * cached list and keeps services that are not deprecated and whose name some task-queue source
 * lists among its supported types. observeServices runs that filter on RxJava's io scheduler, and
 * the is* predicates classify one service by a flag combined with whether it has import sources.
 */
package app.dropped;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Enumeration;
import java.util.Vector;

public class ExternalServiceUtils {

    @NonNull
    public static Vector<ExternalService> listAvailableServices(Controller controller) {
        Vector<ExternalService> services = controller.getMediaController().loadAllServices();

        Vector<ExternalService> filteredServices = new Vector<>();

        if (services != null) {
            for (ExternalService service : services) {
                // Deprecated services are excluded before the source scan, which walks every
                // source of the task queue for each remaining service.
                if (!service.isDeprecated() && isUsedByAnySource(service, controller)) {
                    filteredServices.add(service);
                }
            }
        }
        return filteredServices;
    }

    @NonNull
    public static Single<Vector<ExternalService>> observeServices(Controller controller) {
        // fromCallable defers the load until subscription, and subscribeOn moves it off the
        // caller's thread onto the io scheduler.
        return Single.<Vector<ExternalService>>fromCallable(() -> {
            return loadAvailableServices(controller);
        }).subscribeOn(Schedulers.io());
    }

    public static ExternalService findServiceByName(String key, Controller controller) {
        ExternalServiceRepository repository = controller.getMediaController();
        if (repository != null) {
            return repository.findService(key);
        }
        return null;
    }

    /**
     * Each predicate returns false for null and combines one flag with hasAttributes; e.g.
     * connectionError true with import sources ["cam"] counts as active, and available false with
     * no import sources counts as unavailable.
     */
    public static boolean isActiveService(ExternalService service) {
        return service != null && service.isConnectionError() && hasAttributes(service);
    }

    public static boolean isUnavailable(ExternalService service) {
        return service != null && !service.isAvailable() && !hasAttributes(service);
    }

    public static boolean isAvailableWithAttributes(ExternalService service) {
        return service != null && !service.isAvailable() && hasAttributes(service);
    }

    /**
     * Requires a non-null service; getImportSources never returns null, so the result is simply
     * whether at least one import source exists.
     */
    public static boolean hasAttributes(ExternalService service) {
        Vector<String> importSources = service.getImportSources();
        return importSources != null && !importSources.isEmpty();
    }

    private static boolean isUsedByAnySource(ExternalService service, Controller controller) {
        Enumeration<BaseSource> allElements = controller.getTaskQueue().getAllSources();
        while (allElements.hasMoreElements()) {
            BaseSource item = allElements.nextElement();
            if (item.getSupportedTypes().contains(service.getServiceName())) {
                return true;
            }
        }
        return false;
    }

    private static Vector<ExternalService> loadAvailableServices(Controller controller) throws Exception {
        return listAvailableServices(controller);
    }
}
