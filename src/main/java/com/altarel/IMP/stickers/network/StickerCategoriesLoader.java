/*
 * Downloads the sticker categories synchronously on the calling thread and hands the list and its
 * expiry value to a callback.
 */
package com.altarel.IMP.stickers.network;

import androidx.annotation.NonNull;

import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class StickerCategoriesLoader
{
    public interface LoadCallback
    {

        void onLoaded(List<StickerCategory> categories, long expiryDate);
    }

    public void loadCategories(StickerCategoriesLoader.LoadCallback loadCallback)
    {
        ArrayList<StickerCategory> categories = new ArrayList<>();
        StickerCategoryFetcher fetcher = new StickerCategoryFetcher(new Executor()
        {
            @Override
            public void execute(@NonNull Runnable command)
            {
                command.run();
            }
        });
        // The inline executor runs callbacks on the caller's thread, and the download blocks on
        // the network. On any failure the callback still runs, with an empty list and expiry 0.
        long expiryDate = fetcher.downloadCategories(categories);
        loadCallback.onLoaded(categories, expiryDate);
    }
}
