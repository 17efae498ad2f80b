package com.gallavio.client.controller;

import androidx.annotation.NonNull;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.bus.BusMessage;

import views.ServiceSelectionListener;

import java.util.List;

import app.bus.Bus;
import app.bus.MessageHandler;
import app.dropped.ExternalService;
import app.dropped.ExternalServiceRepository;
import app.dropped.ExternalServiceUtils;
import app.localization.MessageResolver;

/**
 * Controller class of of a screen used to display services connected to the
 * current source: {@link com.gallavio.client.source.BaseSource}.
 * 
 */
public class ServicesScreenController implements MessageHandler {

    private final ServiceSelectionListener servicesView;
    private final BaseSource source;
    private final Controller controller;
    private final MessageResolver strings;
    private final Customization customization;
    private final ExternalServiceRepository serviceManager;

    /**
     * Building a ServicesScreenController for the Screen provided.
     * 
     * @param servicesView {@link ServiceSelectionListener} of this controller.
     * @param source {@link BaseSource} that should be used by this instance of
     *                                 {@link ServicesScreenController}.
     * @param controller {@link Controller} used to retrieve all the necessary 
     *                                      dependencies for this object. 
     */
    public ServicesScreenController(ServiceSelectionListener servicesView, BaseSource source, 
            Controller controller)
    {
        this.servicesView = servicesView;
        this.source = source;
        this.controller = controller;

        //Store references to required instances.
        this.strings = controller.getStorage();
        this.customization = controller.getCustomization();

        this.serviceManager = controller.getMediaController();

        // Registered on construction. unregister must be called when the screen goes away, or this
        // instance keeps receiving refresh messages.
        Bus.register(RefreshMessage.class, this);
    }

    private void updateServices(){
        this.servicesView.setServices( getServices() );
    }

    public ExternalService findService(String service) {
        return this.serviceManager.findService(service);
    }

    @NonNull
    public List<ExternalService> getServices() {
        // Built fresh from the controller on each call. findService asks the repository instead.
        return ExternalServiceUtils.listAvailableServices(controller);
    }

    public void unregister(){
        Bus.unregister(RefreshMessage.class, this);
    }
    
    // ---------------------------------------------------------------------
    // Controller methods
    // ---------------------------------------------------------------------

    public void notifyServiceSelected(ExternalService selectedService){
        servicesView.notifyCallerOfSelectedService( selectedService );
    }

    
    // ---------------------------------------------------------------------
    // MessageHandler interface.
    // ---------------------------------------------------------------------

    @Override
    public void receiveMessage(BusMessage msg) {
        if (msg instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage)msg;
            // Only code 1 for this controller's own source reloads the list; every other message
            // is ignored.
            if (refreshMessage.getSize() == 1 &&
                    source.getId() == refreshMessage.getFile().getId()) {
                updateServices();
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // false: the message is handled without a separate thread.
        return false;
    }
}
