package com.gallavio.client.ui.view;

import com.gallavio.client.storage.Record;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Fills a thumbnail view with a record; the returned Disposable (null when binding is synchronous)
 * stops a load still running when the view is reused.
 */
public interface ThumbnailLoader {

    Disposable startLoading(ThumbnailView view, Record record, ThumbnailView.ItemToken token);
}
