/*
 * Builds CollectionItem instances either from a JSON object or from a storage Record. The media
 * type string read from the data picks a per-type factory. The four registered types, "picture",
 * "video", "audio" and "file", each map to a factory that pairs a JSON-based and a storage-based
 * item class. Any null, blank or unregistered type falls back to a default factory that makes
 * generic property or storage items. The static map is filled once in the static initializer and
 * is only read after that.
 */
package com.gallavio.client.collection;

import com.gallavio.client.storage.Record;
import com.gallavio.util.StringUtil;

import json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class CollectionItemFactory {

    /**
     * Each implementation returns the item class for one media type, with one variant for JSON
     * input and one for storage input.
     */
    private interface ItemFactory {
        CollectionItem create(JsonObject data);

        CollectionItem createFromStorage(Record data);
    }

    private static class PictureItemFactory implements ItemFactory {
        @Override
        public CollectionItem create(JsonObject data) {
            return new ExifPictureItem(data);
        }

        @Override
        public CollectionItem createFromStorage(Record data) {
            return new StoragePictureItem(data);
        }
    }

    private static class VideoItemFactory implements ItemFactory {
        @Override
        public CollectionItem create(JsonObject data) {
            return new MetadataVideoItem(data);
        }

        @Override
        public CollectionItem createFromStorage(Record data) {
            return new StorageVideoItem(data);
        }
    }

    private static class AudioItemFactory implements ItemFactory {
        @Override
        public CollectionItem create(JsonObject data) {
            return new AudioItem(data);
        }

        @Override
        public CollectionItem createFromStorage(Record data) {
            return new StorageAudioItem(data);
        }
    }

    private static class FileItemFactory implements ItemFactory {
        @Override
        public CollectionItem create(JsonObject data) {
            return new MetadataGenericItem(data);
        }

        @Override
        public CollectionItem createFromStorage(Record data) {
            return new StorageGenericItem(data);
        }
    }

    private static class DefaultItemFactory implements ItemFactory {
        @Override
        public CollectionItem create(JsonObject data) {
            return new CollectionItemProperties(data);
        }

        @Override
        public CollectionItem createFromStorage(Record data) {
            return new StorageItem(data);
        }
    }

    /**
     * Keys must match exactly, case included: "Video" is not found and falls back to the default.
     */
    private static Map<String, ItemFactory> factories = new HashMap<String, ItemFactory>(4);

    static {
        factories.put("picture", new PictureItemFactory());
        factories.put("video", new VideoItemFactory());
        factories.put("audio", new AudioItemFactory());
        factories.put("file", new FileItemFactory());
    }

    public static CollectionItem create(JsonObject data) {
        // The JSON path reads the key "mediatype", while the storage path below reads the column
        // "media_type".
        return factoryFor(data.getNullableString("mediatype")).create(data);
    }

    public static CollectionItem createFromStorage(Record data) {
        return factoryFor(data.getString(data.getColumnIndex("media_type"))).createFromStorage(data);
    }

    /**
     * Example: "audio" returns the shared AudioItemFactory, while null, "" or "image" each get a
     * newly created DefaultItemFactory on every call.
     */
    private static ItemFactory factoryFor(String mediaType) {
        ItemFactory factory = StringUtil.isNotBlank(mediaType) ? factories.get(mediaType) : null;
        return factory == null ? new DefaultItemFactory() : factory;
    }
}
