/*
 * A family query provider whose view is a NonFileMediaTypeFilter over fresh family metadata and
 * members. Querying, cursor seeking and parceling all come from FamilyQueryResultProvider.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import app.family.FamilyItemsMetadata;
import app.family.FamilyMembers;
import app.family.FamilyOrderedView;
import app.family.NonFileMediaTypeFilter;

public class FamilyGalleryQueryResultProvider extends FamilyQueryResultProvider {

	public FamilyGalleryQueryResultProvider() {
		super();
	}

	public FamilyGalleryQueryResultProvider(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

			@Override
			public FamilyQueryResultProvider createFromParcel(Parcel in) {
				// Unparcels as this subclass, so that createView still picks the non-file filter
				// after the round trip.
				return new FamilyGalleryQueryResultProvider(in);
			}

			@Override
			public FamilyQueryResultProvider[] newArray(int size) {
				return new FamilyQueryResultProvider[size];
			}
		};

	@Override
	protected FamilyOrderedView createView(
			FamilyItemsMetadata metadata,
			FamilyMembers members) {
		return new NonFileMediaTypeFilter(metadata, members);
	}
}
