/*
 * Wraps full post objects under the blogposts key; the list is given at construction and has no
 * setter.
 */
package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class BlogPostsWrapper implements Serializable {

    @SerializedName("blogposts")
    private List<BlogPost> blogposts;

    public BlogPostsWrapper(List<BlogPost> blogPosts) {
        this.blogposts = blogPosts;
    }

    public List<BlogPost> getBlogPosts() {
        return blogposts;
    }
}
