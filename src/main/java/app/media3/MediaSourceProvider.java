/*
 * Contract for a media source, built on key resolution. It maps keys to MIME types, builds entries
 * from JSON, lists the accepted types and extensions, and creates a sync task from settings.
 */
package app.media3;

import com.gallavio.client.source.KeyResolver;
import org.json.JSONException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;

import java.util.ArrayList;
import java.util.Vector;

import json.JsonObject;

public interface MediaSourceProvider extends KeyResolver {
    
    String resolveMimeType(String key);
    AbstractMediaEntry createItem(String key, String name, char state, String parentKey, JsonObject json, String sourceId) throws JSONException;
    Vector<String> getSupportedTypes();
    ArrayList<String> getSupportedExtensions();

    SyncTask createSyncTask(SapiSyncSettings settings);
}
