/*
 * Base for media entries kept as sync items; its constructor only forwards to SyncItem.
 */
package app.media3;

import app.sync.model.SyncItem;

public abstract class AbstractMediaEntry extends SyncItem {

    private boolean modified = false;

    public AbstractMediaEntry(String key, String name, char state, String templateId) {
        super(key, name, state, templateId);
    }

}
