/*
 * Gson model of the categories response: an expiry value and the category list.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class StickersResultJson
{
    @SerializedName("expiryDate")
    public long expiryDate;

    @SerializedName("categories")
    public List<StickerCategoryJson> categories;
}
