package app.service;

import app.dropbox.AppComponent;

public class ServiceHolder {

    private final AppComponent service;

    public ServiceHolder(AppComponent service) {
        this.service = service;
    }


}
