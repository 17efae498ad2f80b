/*
 * Wraps one post under the blogpost key; despite its plural name, setBlogposts replaces that
 * single post.
 */
package com.gallavio.blog.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class SingleBlogPostWrapper implements Serializable {

    @SerializedName("blogpost")
    private BlogPost blogpost;

    public BlogPost getBlogPost() {
        return blogpost;
    }

    public void setBlogposts(BlogPost blogpost) {
        this.blogpost = blogpost;
    }
}
