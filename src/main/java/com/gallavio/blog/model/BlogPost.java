/*
 * Holds one blog post: id, description, creation date, item ids and type names. With no
 * SerializedName annotations, any name-based JSON mapping sees the field names as they stand.
 */
package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BlogPost implements Serializable {

    /**
     * Primitive, so it reads 0 until set, while id stays null.
     */
    private long creationdate;

    private String description;

    private Long id = null;

    private Long[] items;

    private List<String> types;

    public BlogPost() {
    }

    public BlogPost(Long id, String description, long creationdate) {
        this.id = id;
        this.description = description;
        this.creationdate = creationdate;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it reach this post.
     */
    public Long[] getItems() {
        return items;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setCreationdate(long creationdate) {
        this.creationdate = creationdate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setItems(Long[] items) {
        this.items = items;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    @Override
    public String toString() {
        // A null description prints as <null> and a null items array as null through
        // Arrays.toString; types is left out.
        return "BlogPost{" +
                       "id=" + id +
                       ", description=" + (description == null ? "<null>" : description) +
                       ", creationDate=" + creationdate +
                       ", items=" + Arrays.toString(items) +
                       '}';
    }
}
