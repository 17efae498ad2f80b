package app.source2;

import app.dropbox.AppComponent;

/**
 * Holds the given component; the reference cannot change after construction.
 */
public class SourceHolder {

    private final AppComponent source;

    public SourceHolder(AppComponent source) {
        this.source = source;
    }
}
