/*
 * Index-based view over a set of items. An implementation is filled by load and then read at
 * positions from zero to getItemsCount minus one.
 */
package com.gallavio.client.collection;

public interface ItemCollection {

    LoadCollectionResult load() throws Exception;

    CollectionItem getItem(int index);

    double getItemScore(int index);

    String getItemKey(int index);

    ItemInfo getItemData(int index);

    String getItemGuid(int index);

    ViewTypes.ViewType getItemViewType(int index);

    int getItemsCount();

    String getItemTag(int index);
}
