/*
 * Gson deserializer that chooses the concrete Item subclass from a discriminator string in the
 * JSON object, then hands the same JSON back to the context to be read as that class. The
 * "mediatype" key is read first, and "type" is read only when "mediatype" is absent.
 */
package com.gallavio.media.sapi;

import com.gallavio.media.model.File;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Picture;
import com.gallavio.media.model.Track;
import com.gallavio.media.model.Video;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class MediaItemDeserializer implements JsonDeserializer<Item> {
    @Override
    public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The input must be a JSON object; getAsJsonObject throws for arrays and primitives.
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement typeElement = jsonObject.get("mediatype");

        if(typeElement == null) {
            typeElement = jsonObject.get("type");
        }

        String type = typeElement.getAsString();
        Item item = null;
        // Matching is exact and case-sensitive: "audio" maps to Track, and any other value, such
        // as "Audio" or "image", leaves item null, so null is returned.
        switch (type) {
            case "file":
                item = context.deserialize(json, File.class);
                break;
            case "picture":
                item = context.deserialize(json, Picture.class);
                break;
            case "video":
                item = context.deserialize(json, Video.class);
                break;
            case "audio":
                item = context.deserialize(json, Track.class);
                break;
        }

        return item;
    }
}
