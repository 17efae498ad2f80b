package app.wrapper2;

import com.dropbox.core.v2.DbxRawClientV2;

/**
 * Class used to keep a reference to objects in order to prevent the GC
 * to collect the objects
 */
public class ReferenceHolder {

    /**
     * Held only so the component stays reachable for as long as this holder is.
     */
    private final DbxRawClientV2 component;

    public ReferenceHolder(DbxRawClientV2 component) {
        this.component = component;
    }
}
