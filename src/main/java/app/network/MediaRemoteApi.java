/*
 * Declares the remote calls for items and albums: fetching, updating, saving and listing media
 * records. The fetch calls declare Exception, the update and save calls declare no checked
 * exceptions, and listMedia declares SapiException and JSONException.
 */
package app.network;

import com.gallavio.client.source.BaseSource;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;

import com.gallavio.client.storage.Record;

import app.collection.ItemSection;

import java.util.List;

import json.JsonArray;
import json.JsonObject;

public interface MediaRemoteApi {
    JsonObject fetchItem(String itemId) throws Exception;

    JsonObject fetchItems(String userId, List<String> modified) throws Exception;

    JsonObject updateItem(Long rowId, JsonArray properties);

    JsonArray updateItems(List<Long> ids, JsonArray properties, String userId);

    JsonObject saveItem(Long rowId, JsonArray properties, String userId);

    ItemSection fetchAlbum(String uid, boolean allItems) throws Exception;

    List<Record> listMedia(List<String> selectedUsers,
                           String userId,
                           BaseSource source)  throws SapiException, JSONException;
}
