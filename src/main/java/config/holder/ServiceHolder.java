package config.holder;

import com.dropbox.core.v2.DbxRawClientV2;

/**
 * Keeps the DbxRawClientV2 given at construction in a final field.
 */
public class ServiceHolder {

    public ServiceHolder(DbxRawClientV2 inst) {
        service = inst;
    }

    private final DbxRawClientV2 service;
}
