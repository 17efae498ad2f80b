/*
 * Fills a multiselect thumbnail grid from the family gallery table, using the shared Controller
 * instance. The cursor covers the _id and media_type columns that match the current search query.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;

import sqlite.CursorValueReader;

public class FamilyGalleryGridController extends MultiselectFamilyController {
    public FamilyGalleryGridController(ThumbnailsGridView view) {
        super(view, Controller.getInstance());
    }

    @Override
    protected BaseQueryResultProvider getItemsProvider() {
        return new FamilyGalleryQueryResultProvider();
    }

    @Override
    protected Cursor queryCursor() {
        // The query result is cast to CursorValueReader to reach its underlying Cursor.
        return ((CursorValueReader) FamilyMediaTables.getGalleryTable().query(new String[] {"_id",
                    "media_type" }, getSearchQuery())).getCursor();
    }
}
