package app.holder;

import app.dropbox.AppComponent;

/**
 * Holds the owning component; the reference is fixed once constructed.
 */
public class ServiceHolder {
    private final AppComponent owner;

    public ServiceHolder(AppComponent owner) {
        this.owner = owner;
    }
}
