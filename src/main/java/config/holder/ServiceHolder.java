package config.holder;

import app.dropbox.AppComponent;

/**
 * Keeps the AppComponent given at construction in a final field.
 */
public class ServiceHolder {

    public ServiceHolder(AppComponent inst) {
        service = inst;
    }

    private final AppComponent service;
}
