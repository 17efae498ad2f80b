/*
 * Deferred action that shows the my-connections notification. It is ready only when the
 * configuration's my-connections checkbox is set, no available service is importing or updating,
 * and at least one service is available.
 */
package com.gallavio.client.controller;

import com.gallavio.util.Logger;

import app.dropped.ExternalService;
import app.dropped.ExternalServiceUtils;

public class UnconnectedServiceNotifier extends DeferredAction {

    public UnconnectedServiceNotifier(Controller controller) {
        super(controller, new DeferredAction.RunnableAction(() -> showNotification(controller)));
    }

    @Override
    public boolean isReady() {
        // Short-circuits on the checkbox first; past it, the available-service list is fetched
        // once by each helper.
        return controller.getConfiguration().isMyConnectionsCheckbox()
                && !hasImportingService()
                && hasAvailableServices();
    }

    private boolean hasAvailableServices() {
        return !ExternalServiceUtils.listAvailableServices(controller)
                .isEmpty();
    }

    private boolean hasImportingService() {
        return ExternalServiceUtils.listAvailableServices(controller)
                .stream()
                .anyMatch(this::isImportingOrUpdating);
    }

    private static void showNotification(Controller controller) {
        Logger.info("UnconnectedServiceNotifier", UnconnectedServiceNotifier::getNotificationMessage);
        controller.getNotificationController().showMyConnectionsNotification();
    }

    private boolean isImportingOrUpdating(ExternalService service) {
        // Null entries count as neither importing nor updating.
        return service != null &&
                ("importing".equals(service.getImportStatus()) ||
                "updating".equals(service.getImportStatus())) ;
    }

    static private String getNotificationMessage() {
        return "Showing unconnected service notification";
    }

}
