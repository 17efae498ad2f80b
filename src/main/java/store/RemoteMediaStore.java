package store;

import java.util.List;

import json.JsonArray;

/**
 * The server's metadata of the items that a story is made of.
 */
public interface RemoteMediaStore {

    /**
     * The items with the guids, those of a shared label through its id (dotId, null otherwise);
     * null when the server can't be asked.
     */
    JsonArray fetchCurationJson(List<String> guids, String dotId);
}
