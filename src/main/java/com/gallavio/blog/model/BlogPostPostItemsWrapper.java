/*
 * Wraps media items under the media key; with no setter, the list is set only by the constructor
 * or by deserialization.
 */
package com.gallavio.blog.model;

import com.gallavio.media.model.Item;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class BlogPostPostItemsWrapper implements Serializable {

    @SerializedName("media")
    private List<Item> items;

    public BlogPostPostItemsWrapper(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
