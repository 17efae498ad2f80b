package com.altarel.IMP.stickers.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One category of the sticker server: its id, name, modification date and the ids of its
 * stickers. Serializable, as the category list is cached in the preferences.
 */
public class StickerCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int id;
    public final String name;
    public final long modDate;
    public final ArrayList<Integer> stickerIds;

    public StickerCategory(int id, String name, long modDate, ArrayList<Integer> stickerIds) {
        this.id = id;
        this.name = name;
        this.modDate = modDate;
        this.stickerIds = stickerIds;
    }

    public int getId() {
        return id;
    }
}
