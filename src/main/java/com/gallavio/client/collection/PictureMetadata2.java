/*
 * Picture item contract exposing width, height and device model as strings.
 */
package com.gallavio.client.collection;

public interface PictureMetadata2 extends CollectionItem {

    String getHeight();

    String getWidth();

    String getDeviceModel();
}
