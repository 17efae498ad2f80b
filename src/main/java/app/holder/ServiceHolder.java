/*
 * Holds one Dropbox raw client reference, set once at construction.
 */
package app.holder;

import com.dropbox.core.v2.DbxRawClientV2;

public class ServiceHolder {
    private final DbxRawClientV2 owner;

    public ServiceHolder(DbxRawClientV2 owner) {
        this.owner = owner;
    }
}
