/*
 * Adapts a RecyclerView adapter to IdIndex, reading the item count and item IDs from the adapter
 * on every call, so the results follow the adapter's current data.
 */
package com.gallavio.android.controller;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.source.IdIndex;

public class AdapterItemSource implements IdIndex {

    private final RecyclerView.Adapter<?> adapter;

    public AdapterItemSource(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public Long getIdAt(int i) {
        return adapter.getItemId(i);
    }

    @Override
    public int getCount() {
        return adapter.getItemCount();
    }
}
