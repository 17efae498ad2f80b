/*
 * Turns one item JSON object into an ItemRecord wrapped in a Maybe, which is empty only for null
 * input. It picks thumbnail and preview URLs and an aspect ratio from the first two "thumbnails"
 * entries. It then copies user id, display name, origin kind and timestamps.
 */
package app.network;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.source.ScaleFactor;
import org.json.JSONException;

import io.reactivex.rxjava3.core.Maybe;

import app.collection.ItemRecord;

import json.JsonArray;
import json.JsonObject;

import org.joda.time.DateTime;

public class ItemJsonParser {
    public Maybe<ItemRecord> parse(JsonObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return Maybe.empty();
        }
        ViewTypes.ViewType type = ViewTypes.fromString(jsonObject.getString("mediatype"));
        double ratio = -1;
        String previewUrl = null;
        String thumbnailUrl = null;

        // Only the first two entries are used: the one with the smaller or equal "size" becomes
        // the thumbnail and supplies the ratio, and the other becomes the preview. For example,
        // with sizes "400" then "100", the second entry is the thumbnail. Without the key, or with
        // an empty array, both URLs stay null and the ratio stays -1.
        if (jsonObject.has("thumbnails")) {
            JsonArray thumbnails = jsonObject.getArray("thumbnails");
            if (thumbnails != null && thumbnails.size() > 0) {
                JsonObject smallest = thumbnails.getObject(0);

                if(thumbnails.size() > 1) {
                    JsonObject largest = thumbnails.getObject(1);

                    if (readSize(smallest) <= readSize(largest)) {
                        thumbnailUrl = smallest.getString("url");
                        previewUrl = largest.getString("url");
                        ratio = readAspectRatio(smallest);
                    } else {
                        thumbnailUrl = largest.getString("url");
                        previewUrl = smallest.getString("url");
                        ratio = readAspectRatio(largest);
                    }
                } else {
                    // A single entry serves as thumbnail only, with no preview URL.
                    thumbnailUrl = smallest.getString("url");
                    previewUrl = null;
                    ratio = readAspectRatio(smallest);
                }
            }
        }

        String username = jsonObject.getString("userid");
        String displayName = jsonObject.optString("name");

        JsonObject origin = jsonObject.optJsonObject("origin");
        // kind is null when there is no origin object or it has no name.
        String kind = origin != null ? origin.getString("name", null) : null;

        ItemRecord itemRecord = new ItemRecord(
                ratio,
                new MetadataItem(jsonObject),
                thumbnailUrl,
                previewUrl,
                type,
                username,
                displayName
        );
        itemRecord.setDuration(Long.valueOf(jsonObject.optString("id")));
        // Joda's DateTime(long) reads each value as milliseconds since the epoch.
        itemRecord.setStartTime(new DateTime(jsonObject.getLong("creationdate")));
        itemRecord.setEndTime(new DateTime(jsonObject.getLong("modificationdate")));
        itemRecord.setModifiedTime(new DateTime(jsonObject.getLong("uploaded")));
        itemRecord.setKind(kind);

        return Maybe.just(itemRecord);
    }

    private double readAspectRatio(JsonObject json) {
        int w = json.getInt("w", 0);
        int h = json.getInt("h", 0);
        return aspectRatioOf(w, h);
    }

    /**
     * A missing "size" counts as 0; a non-numeric value throws NumberFormatException.
     */
    private int readSize(JsonObject json) {
        return Integer.parseInt(json.getString("size", "0"));
    }

    /**
     * A zero width or height, including a missing key, yields the unity ratio, so clampedRatio
     * never receives a zero dimension.
     */
    private static double aspectRatioOf(int w, int h) {
        return w != 0 && h != 0 ?
                ScaleFactor.clampedRatio(w, h) :
                ScaleFactor.unityRatio();
    }
}
