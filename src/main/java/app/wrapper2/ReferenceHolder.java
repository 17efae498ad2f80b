package app.wrapper2;

import app.dropbox.AppComponent;

/**
 * Class used to keep a reference to objects in order to prevent the GC
 * to collect the objects
 */
public class ReferenceHolder {

    /**
     * Held only so the component stays reachable for as long as this holder is.
     */
    private final AppComponent component;

    public ReferenceHolder(AppComponent component) {
        this.component = component;
    }
}
