/*
 * Holds a Dropbox DbxRawClientV2 given at construction.
 */
package app.service;

import com.dropbox.core.v2.DbxRawClientV2;

public class ServiceHolder {

    private final DbxRawClientV2 service;

    public ServiceHolder(DbxRawClientV2 service) {
        this.service = service;
    }


}
