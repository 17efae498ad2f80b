/*
 * Keeps a raw API client, received at construction, in a final field.
 */
package app.source2;

import com.dropbox.core.v2.DbxRawClientV2;

public class SourceHolder {

    private final DbxRawClientV2 source;

    public SourceHolder(DbxRawClientV2 source) {
        this.source = source;
    }
}
