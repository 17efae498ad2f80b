/*
 * Builds a Retrofit client for the configured stickers endpoint, with an auth-header interceptor
 * and Gson conversion, and fetches the category list through StickerNetworkService.
 * downloadCategories runs the call synchronously, appends the converted categories to the caller's
 * list and returns the server's expiry value. HTTP failures are logged and exceptions are
 * swallowed, and in both cases the method returns 0 and leaves the list unchanged.
 */
package com.altarel.IMP.stickers.network;

import android.util.Log;

import app.media4.AppConfigHolder;
import app.media4.AuthHeaderInterceptor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class StickerCategoryFetcher
{
    public StickerNetworkService service;

    public StickerCategoryFetcher(Executor callbackExecutor)
    {
        Retrofit retrofit = this.createRetrofit(callbackExecutor, new AuthHeaderInterceptor());
        this.service = retrofit.create(StickerNetworkService.class);
    }

    private Retrofit createRetrofit(Executor callbackExecutor, Interceptor interceptor)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);

        Gson gson = new GsonBuilder().create();

        AppConfigHolder configHolder = AppConfigHolder.getInstance();
        // Retrofit's baseUrl rejects URLs that do not end in '/', so the configured endpoint must
        // end with one.
        String endPoint = configHolder.getStickersEndpoint();
        return new retrofit2.Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(callbackExecutor)
                .client(builder.build())
                .build();
    }

    public static Collection<? extends StickerCategory> toCategories(List<StickerCategoryJson> categoriesJson)
    {
        ArrayList<StickerCategory> result = new ArrayList<>();
        // A null list throws a NullPointerException, which downloadCategories catches.
        for (StickerCategoryJson json : categoriesJson)
        {
            result.add(StickerCategoryJson.toStickerCategory(json));
        }
        return result;
    }

    public long downloadCategories(List<StickerCategory> categories)
    {
        Call<StickersResultJson> call = this.service.getCategories();
        // Stays 0 whenever the request fails, throws, or returns an unusable body.
        long result = 0L;
        try
        {

            retrofit2.Response<StickersResultJson> response = call.execute();
            if (response.isSuccessful())
            {
                StickersResultJson resultJson = response.body();
                // A null body or category list throws here, before anything is added; the catch
                // prints the exception and 0 is returned.
                categories.addAll(toCategories(resultJson.categories));
                result = resultJson.expiryDate;
            }
            else
            {
                // The server's Date header is added to the error log when it can be read; any
                // failure leaves the date empty.
                String dateStr = "";
                try
                {
                    Date date = response.headers().getDate("Date");
                    if (null != date)
                    {
                        dateStr = date.toString();
                    }
                }
                catch (Exception ex)
                {

                }
                Log.e("RT-STICKERS", "Failed to get sticker categories. Response code: " + response.code() + "  message: "+response.message() + "  date:" + dateStr);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
