/*
 * Base for family item queries. Each call to createStorageItem builds a view from fresh metadata
 * and member objects through the subclass's createView. It then queries the view's _id and
 * media_type columns with the inherited query and moves the cursor to the row whose _id matches
 * the sort key.
 */
package com.gallavio.android.controller;

import app.family.FamilyItemsMetadata;
import app.family.FamilyMembers;
import app.family.FamilyOrderedView;
import app.search.media.MediaQuerySource;

import android.os.Parcel;

import app.android.CursorUtils;

import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.storage.Cursor2;

import sqlite.CursorValueReader;

public abstract class FamilyQueryResultProvider extends AndroidQueryResultProvider {

	public FamilyQueryResultProvider() {
		super();
	}

	public FamilyQueryResultProvider(Parcel in) {
		super(in);
	}

	@Override
	protected MediaQuerySource getQuerySource(Object context) {
		// Supplies no MediaQuerySource; results come from createStorageItem instead.
		return null;
	}

	@Override
	public Cursor2 createStorageItem(Object context) {
		FamilyOrderedView source = createView(new FamilyItemsMetadata(), new FamilyMembers());
		Cursor2 cursor = source.query(new String[] {
			"_id",
			"media_type"
		}, getQuery()
		);

		// The cast requires the view's query to return a CursorValueReader.
		CursorUtils.seekToIdInColumn(((CursorValueReader)cursor).getCursor(), getSortKey(), "_id");

		return cursor;
	}

	protected abstract FamilyOrderedView createView(
			FamilyItemsMetadata metadata,
			FamilyMembers members);
}
