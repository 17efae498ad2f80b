/*
 * Keeps one raw Dropbox API client in a final field.
 */
package app.wrapper;

import com.dropbox.core.v2.DbxRawClientV2;

public class SourceHolder {

    private final DbxRawClientV2 source;

    public SourceHolder(DbxRawClientV2 source) {
        this.source = source;
    }
}
