package com.altarel.IMP.stickers.network;

import fj.c_2;

import java.util.List;

/**
 * Response body of the categories request: an expiry time and the category list.
 */
class StickersResultJson
{
    @c_2("expiryDate")
    public long expiryDate;

    @c_2("categories")
    public List<StickerCategoryJson> categories;
}
