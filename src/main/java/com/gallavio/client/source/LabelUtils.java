/*
 * Helpers that map label data between the server's JSON and local records. findOriginLabelGuid
 * finds the DEFAULT-origin label through which a shared item is reached. fillFromSapi copies a
 * server label object into a label record, and getOrigin reads back the origin column that
 * fillFromSapi writes.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;
import app.mediametadata.MediaMetadataUtils;

public class LabelUtils {
    /**
     * Returns null for items the current user owns, or when no DEFAULT-origin label holds the
     * item; when there are several such labels, the first one returned wins.
     */
    public static String findOriginLabelGuid(Record item) {
        String originLabelGuid = null;

        if (!MediaMetadataUtils.isOwnedByCurrentUser(item)) {
            Labels labels = Controller.getInstance().getLabels();
            String itemGuid = MediaMetadataUtils.getGuid(item);
            List<String> origins = Collections.singletonList(Labels.Origin.DEFAULT.toString());
            List<Label> originLabels = labels.getLabelsByItemGuid(itemGuid, origins);

            if (!originLabels.isEmpty()) {
                originLabelGuid = originLabels.get(0).getGuid();
            }
        }

        return originLabelGuid;
    }

    /**
     * Overwrites the given record in place and returns it; missing JSON keys fall back to -1 for
     * set_id and to 0 for the cover and the dates.
     */
    public static Record fillFromSapi(Record r, JsonObject ob) {
        r.setString(r.getColumnIndex("name"), ob.getNullableString("name"));
        r.setString(r.getColumnIndex("guid"), ob.getNullableString("labelid"));
        r.setLong(r.getColumnIndex("set_id"), ob.optLong("setid", -1));
        r.setLong(r.getColumnIndex("cover_id"), ob.getLong("coverid", 0));
        r.setLong(r.getColumnIndex("last_updated"), ob.getLong("date", 0));
        // When created is absent it takes the date value, so the label looks as if it was created
        // when it was last updated.
        r.setLong(r.getColumnIndex("created"), ob.has("created") ? ob.getLong("created", 0) : ob.getLong("date", 0));
        String origin = ob.optString("origin", Labels.Origin.DEFAULT.toString());
        int origins_indx = r.getColumnIndex("origin");
        r.setString(origins_indx, origin);
        // A label read from the server starts clean: dirty, synchronized and deleted are all reset
        // to 0.
        int dirty_indx = r.getColumnIndex("dirty");
        r.setLong(dirty_indx, 0);
        int synch_indx = r.getColumnIndex("synchronized");
        r.setLong(synch_indx, 0);
        int del_indx = r.getColumnIndex("deleted");
        r.setLong(del_indx, 0);
        // Only TAGGED labels can be suggested; a suggested flag on any other origin is stored as
        // 0.
        boolean isTagSuggested = origin.equals(Labels.Origin.TAGGED.toString()) && ob.optBoolean("suggested", false);
        r.setLong(r.getColumnIndex("suggested"), isTagSuggested ? 1 : 0);
        JsonArray items = ob.optJsonArray("items");
        int itemCount = items != null ? items.length() : 0;

        // Owned and shared items are summed, e.g. 3 entries in items and 2 in shareditems give an
        // item_count of 5.
        if (ob.has("shareditems")) {
            itemCount += ob.optJsonArray("shareditems").length();
        }

        Logger.debug("LabelUtils", "total item count: " + itemCount);
        r.setLong(r.getColumnIndex("item_count"), itemCount);

        JsonArray typesJson = ob.optJsonArray("types");

        // With no types array, or an empty one, the type column keeps whatever value the record
        // already had.
        if (typesJson != null && typesJson.length() > 0) {
            Vector<String> types = new Vector<>();

            for (int i = 0; i < typesJson.length(); i++) {
                types.add(typesJson.optString(i));
            }

            String category = Labels.toCategory(types);
            r.setString(r.getColumnIndex("type"), category);
        }

        boolean collaborative = ob.optBoolean("collaborative", false);
        r.setLong(r.getColumnIndex("collaborative"), collaborative ? 1 : 0);
        return r;
    }

    public static String getOrigin(Record r) {
        int indx = r.getColumnIndex("origin");
        return r.getString(indx);
    }
}
