package com.gallavio.sapisync;

/**
 * A SapiSyncTask over the SAPI collection that a media type's items come from (its origin); the
 * media collection when the type names none.
 */
public class SapiOriginSyncTask extends SapiSyncTask {

    public SapiOriginSyncTask(SapiSyncSettings settings, String itemType, String originUri) {
        super(settings, itemType, originUri != null ? originUri : "media");
    }
}
