/*
 * Pairs a blog with its author profile under the blog and profile keys.
 */
package com.gallavio.blog.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class BlogWrapper implements Serializable {

    @SerializedName("blog")
    private Blog blog;

    @SerializedName("profile")
    private BlogAuthorProfile authorProfile;

    public Blog getBlog() {
        return blog;
    }

    /**
     * Sets both parts at once; the profile has no setter, so only this factory or deserialization
     * fills it.
     */
    public static BlogWrapper create(Blog blog, BlogAuthorProfile authorProfile) {
        BlogWrapper result = new BlogWrapper();

        result.blog = blog;
        result.authorProfile = authorProfile;

        return result;
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }
}
