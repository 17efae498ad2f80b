/*
 * Audio item read from a storage record's track columns, with the same name-based title fallback
 * as the JSON audio item.
 */
package com.gallavio.client.collection;

import com.gallavio.client.storage.Record;
import com.gallavio.util.StringUtil;

public class StorageAudioItem extends StorageItem implements AudioCollectionItem {

    public StorageAudioItem(Record record) {
        super(record);
    }

    @Override
    public String getAlbum() {
        return storage.getString(storage.getColumnIndex("trackAlbum"));
    }

    @Override
    public String getArtist() {
        return storage.getString(storage.getColumnIndex("trackArtist"));
    }

    /**
     * A blank stored title uses the record name minus its last extension. If the name is blank
     * too, the blank title is kept, and a null title becomes "".
     */
    @Override
    public String getTitle() {
        String title = storage.getString(storage.getColumnIndex("trackTitle"));
        if (StringUtil.isBlank(title)) {
            String name = getName();
            if (StringUtil.isNotBlank(name)) {
                title = StringUtil.stripLastExtension(name);
            }
        }
        // it is guaranteed that title is never null
        return title == null ? "" : title;
    }
}
