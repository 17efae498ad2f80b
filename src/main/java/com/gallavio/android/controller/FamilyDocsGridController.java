/*
 * Fills a multiselect thumbnail grid from the family docs table. It supplies a docs result
 * provider and a cursor over the _id and media_type columns that match the current search query.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;

import sqlite.CursorValueReader;

public class FamilyDocsGridController extends MultiselectFamilyController {
    public FamilyDocsGridController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);
    }

    @Override
    protected BaseQueryResultProvider getItemsProvider() {
        return new FamilyDocsQueryResultProvider();
    }

    @Override
    protected Cursor queryCursor() {
        // The query result is cast to CursorValueReader to reach its underlying Cursor.
        return ((CursorValueReader) FamilyMediaTables.getDocsTable().query(new String[] {"_id",
                    "media_type" }, getSearchQuery())).getCursor();
    }
}
