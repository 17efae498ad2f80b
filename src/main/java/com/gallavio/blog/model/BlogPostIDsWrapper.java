/*
 * Wraps a list of post ids under the blogposts key, the same key BlogPostsWrapper uses for full
 * post objects.
 */
package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class BlogPostIDsWrapper implements Serializable {

    @SerializedName("blogposts")
    private List<Long> blogposts;

    public List<Long> getBlogPosts() {
        return blogposts;
    }

    public void setBlogposts(List<Long> blogPosts) {
        this.blogposts = blogPosts;
    }
}
