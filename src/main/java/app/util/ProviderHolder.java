package app.util;

import app.dropbox.AppComponent;

/**
 * Keeps the AppComponent given at construction; the reference is never reassigned.
 */
public class ProviderHolder {

    private final AppComponent provider;

    public ProviderHolder(AppComponent provider) {
        this.provider = provider;
    }
}
