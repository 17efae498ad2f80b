/*
 * Holds, in final fields, a shareable content Uri and the item's source type name, which
 * ItemsIntentProvider maps to a MIME type.
 */
package com.gallavio.client.share.intent.impl;

import android.net.Uri;

public class ShareItem  {

    private final Uri uri;
    private final String sourceType;

    public ShareItem(Uri uri, String sourceType) {
        this.uri = uri;
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public Uri getUri() {
        return uri;
    }
}
