package views;

import java.util.List;

import app.dropped.ExternalService;

/**
 * The view that lists the external services of a source (ServicesScreenController) and tells the
 * caller which one the user picked.
 */
public interface ServiceSelectionListener {

    void setServices(List<ExternalService> services);

    void notifyCallerOfSelectedService(ExternalService service);
}
