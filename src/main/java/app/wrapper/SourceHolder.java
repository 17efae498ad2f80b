package app.wrapper;

import app.dropbox.AppComponent;

public class SourceHolder {

    private final AppComponent source;

    /**
     * Keeps a reference to the given component; null is stored as is.
     */
    public SourceHolder(AppComponent source) {
        this.source = source;
    }
}
