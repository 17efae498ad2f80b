package com.gallavio.android.controller;

import app.family.FamilyItemsMetadata;
import app.family.FamilyMembers;
import app.family.FamilyOrderedView;
import app.family.FileMediaTypeFilter;
import app.family.NonFileMediaTypeFilter;

/**
 * The family hub's item views: the gallery keeps the non-file items, the documents the file items.
 */
final class FamilyMediaTables {

    private FamilyMediaTables() {
    }

    static FamilyOrderedView getGalleryTable() {
        return new NonFileMediaTypeFilter(new FamilyItemsMetadata(), new FamilyMembers());
    }

    static FamilyOrderedView getDocsTable() {
        return new FileMediaTypeFilter(new FamilyItemsMetadata(), new FamilyMembers());
    }
}
