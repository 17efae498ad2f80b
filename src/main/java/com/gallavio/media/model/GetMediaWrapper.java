/*
 * Wraps one page of a media listing: the items under the key media and a flag under more, exposed
 * by hasMore; absent keys leave null and false.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetMediaWrapper implements Serializable {

    @Expose
    @SerializedName("media")
    private List<Item> media = null;

    @Expose
    @SerializedName("more")
    private boolean more = false;

    public List<Item> getMedia() {
        return media;
    }

    public boolean hasMore() {
        return more;
    }
}
