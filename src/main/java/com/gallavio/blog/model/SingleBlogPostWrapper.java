package com.gallavio.blog.model;

import java.io.Serializable;

import json.JsonField;

/**
 * One post under the singular key "blogpost".
 */
public class SingleBlogPostWrapper implements Serializable {

    @JsonField("blogpost")
    private BlogPost blogpost;

    public BlogPost getBlogPost() {
        return blogpost;
    }

    public void setBlogposts(BlogPost blogpost) {
        this.blogpost = blogpost;
    }
}
