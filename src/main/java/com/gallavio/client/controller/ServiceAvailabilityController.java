package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

/**
 * Controller class to handle the service availability.
 * 
 */
public class ServiceAvailabilityController extends DeferredAction {

    private Configuration configuration;

    /**
     * Building a service availability controller.
     * 
     * @param controller a {@link Controller} object.
     * @param configuration a {@link Configuration} object.
     */
    public ServiceAvailabilityController(Controller controller, Configuration configuration) {
        // The deferred work shows the create family notification once isReady allows it.
        super(controller, new DeferredAction.RunnableAction(() -> clearCachedData(controller)));
        this.configuration = configuration;
    }

    @Override
    public boolean isReady() {
        // Ready only when the family side-menu alert flag is set and the family is not locked.
        return configuration.isCreateFamilySideMenuAlert() &&
                !FamilyHelper.getInstance().isFamilyLocked(); 
    }

    private static void clearCachedData(Controller controller){
        controller.getNotificationController().showCreateFamilyNotification();
    }

}
