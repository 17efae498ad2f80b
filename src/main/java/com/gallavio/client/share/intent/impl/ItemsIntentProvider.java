/*
 * Turns a list of share items emitted by a Single into one Android send intent, wrapped in
 * ShareIntents. getIntent moves the emitted list to the computation scheduler and maps it through
 * buildIntent. buildIntent collects every item's Uri and its distinct source types, then picks
 * single or multiple send by the Uri count. It picks the MIME type by how many distinct types
 * appeared. Instances come from create, which only wraps the given source.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Intent;
import android.net.Uri;

import app.share.ShareIntents;

import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ItemsIntentProvider implements ShareIntentProvider {


    private final Single<List<ShareItem>> itemsSource;

    protected ItemsIntentProvider(
            Single<List<ShareItem>> itemsSource) {
        this.itemsSource = itemsSource;
    }

    @Override
    public Single<ShareIntents> getIntent() {
        return itemsSource
            .observeOn(Schedulers.computation())
            .map(this::buildIntent);
    }

    private ShareIntents buildIntent(List<ShareItem> itemList) {
        Logger.debugWith(ItemsIntentProvider.class.getSimpleName(), ItemsIntentProvider::computeMessage);
        // An empty list makes the later itemUris.get(0) throw, which map delivers to the
        // subscriber as an error.
        ArrayList<Uri> itemUris = new ArrayList<>();
        ArrayList<String> itemTypes = new ArrayList<>();
        for (ShareItem item : itemList) {
            Logger.debugWith(ItemsIntentProvider.class.getSimpleName(), () -> ItemsIntentProvider.itemMessage(item));
            itemUris.add(item.getUri());
            if(!itemTypes.contains(item.getSourceType())) {
                itemTypes.add(item.getSourceType());
            }
        }
        Intent intent = new Intent();
        Logger.debugWith(ItemsIntentProvider.class.getSimpleName(), () -> ItemsIntentProvider.sizeMessage(itemUris));

        // Two or more Uris need ACTION_SEND_MULTIPLE with an ArrayList extra; exactly one uses
        // ACTION_SEND with the bare Uri under the same EXTRA_STREAM key.
        if (itemUris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, itemUris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, itemUris.get(0));
        }

        if(itemTypes.size() > 1) {
            intent.setType(allMimeType());
        } else {
            intent.setType(mimeTypeFor(itemTypes.get(0)));
        }
        Logger.debugWith(ItemsIntentProvider.class.getSimpleName(), () -> ItemsIntentProvider.typeMessage(intent));

        return new ShareIntents(intent);
    }

    private String allMimeType() {
        return "*/*";
    }

    /**
     * Maps the source type name to a MIME pattern; "file" and any unrecognised name both end up as
     * text/plain.
     */
    private String mimeTypeFor(String type) {
        switch (type) {
            case "picture":
                return "image/*";
            case "video":
                return "video/*";
            case "audio":
                return "audio/*";
            case "file":
                return "text/plain";
        }
        return "text/plain";
    }

    private static String typeMessage(Intent intent) { return "Intent type :" + intent.getType(); }

    private static String sizeMessage(ArrayList<Uri> itemUris) {
        return "Intent itemuris size is  " + itemUris.size();
    }

    private static String itemMessage(ShareItem item) {
        return "Adding item uri " + item.getUri();
    }

    private static String computeMessage() {
        return "Compute intent for share";
    }

    public static ItemsIntentProvider create(Single<List<ShareItem>> source) {
        return new ItemsIntentProvider(source);
    }

}
