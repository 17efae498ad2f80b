package syncconfig;

import java.util.Vector;

/**
 * The sync types (elements are {@link SyncType}) a data store supports.
 */
public class SyncCapabilities {

    private Vector syncTypes = new Vector();

    public Vector getSyncTypes() {
        return syncTypes;
    }

    public void setSyncTypes(Vector syncTypes) {
        this.syncTypes = syncTypes;
    }
}
