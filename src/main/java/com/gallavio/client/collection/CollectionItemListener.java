/*
 * Callback that receives an item's index when that item should be opened.
 */
package com.gallavio.client.collection;

public interface CollectionItemListener {

    void openCollectionItem(int index);
}
