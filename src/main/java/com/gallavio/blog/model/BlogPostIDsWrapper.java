package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.List;

import json.JsonField;

/**
 * Only the ids of blog posts, under the JSON key "blogposts".
 */
public class BlogPostIDsWrapper implements Serializable {

    @JsonField("blogposts")
    private List<Long> blogposts;

    public List<Long> getBlogPosts() {
        return blogposts;
    }

    public void setBlogposts(List<Long> blogPosts) {
        this.blogposts = blogPosts;
    }
}
