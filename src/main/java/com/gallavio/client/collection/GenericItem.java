/*
 * Marker interface for items treated as plain files; it adds no members.
 */
package com.gallavio.client.collection;

public interface GenericItem extends CollectionItem {

}
