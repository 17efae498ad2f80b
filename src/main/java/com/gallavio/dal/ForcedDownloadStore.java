/*
 * Keeps a single boolean flag in the plugin key-value store under one fixed key, readable once, as
 * an update stream, or writable; an unset flag reads as false. The instance is created lazily on
 * the first getInstance call.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import io.reactivex.rxjava3.core.Observable;

public class ForcedDownloadStore {

    private static ForcedDownloadStore instance;
    private final static String STORE_KEY = "forced_download_store_key";

    private ForcedDownloadStore() {}

    public static ForcedDownloadStore getInstance() {
        if (instance == null) {
            instance = new ForcedDownloadStore();
        }
        return instance;
    }

    public Boolean getForcedDownload() {
        return Controller.getInstance().getPlugin().getOrDefault(STORE_KEY, Boolean.class, false);
    }

    public Observable<Boolean> observeForcedDownload() {
        return Controller.getInstance().getPlugin().getWithUpdates(STORE_KEY, Boolean.class, false);
    }

    public void setForcedDownload(boolean forcedDownload) {
        Controller.getInstance().getPlugin().put(STORE_KEY, forcedDownload);
    }
}
