/*
 * Gson model for one category in the stickers response, converted into the app's StickerCategory
 * with the same id, name, modification date and valid sticker ids.
 */
package com.altarel.IMP.stickers.network;

import com.altarel.IMP.stickers.model.StickerCategory;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

final class StickerCategoryJson
{
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("modDate")
    public long modDate;

    @SerializedName("validStickerIds")
    public ArrayList<Integer> stickerIds;

    public StickerCategoryJson(int id, String name, long modDate, ArrayList<Integer> stickerIds)
    {
        this.id = id;
        this.name = name;
        this.modDate = modDate;
        // The constructor copies the id list, so a null list throws.
        this.stickerIds = new ArrayList<>(stickerIds);
    }

    public static StickerCategory toStickerCategory(StickerCategoryJson json)
    {
        // Passes the stickerIds list itself rather than a copy.
        return new StickerCategory(json.id, json.name, json.modDate, json.stickerIds);
    }
}
