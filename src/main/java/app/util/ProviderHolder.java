package app.util;

import com.dropbox.core.v2.DbxRawClientV2;

/**
 * Keeps the DbxRawClientV2 given at construction; the reference is never reassigned.
 */
public class ProviderHolder {

    private final DbxRawClientV2 provider;

    public ProviderHolder(DbxRawClientV2 provider) {
        this.provider = provider;
    }
}
