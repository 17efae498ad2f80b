/*
 * Callback for a media source change and for a received content Uri.
 */
package com.gallavio.android.source.media;

import android.net.Uri;

import androidx.annotation.NonNull;

interface MediaCallback {
    void onSourceChanged(String oldSource, String newSource);
    void onUriReceived(@NonNull Uri uri);
}
