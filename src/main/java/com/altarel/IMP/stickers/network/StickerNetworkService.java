package com.altarel.IMP.stickers.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The sticker server's catalogue, relative to the configured stickers endpoint.
 */
interface StickerNetworkService
{
    @GET("categories")
    Call<StickersResultJson> getCategories();
}
