/*
 * Holds a blog's settings for JSON mapping. Boxed fields stay null until set, and createNewBlog
 * returns a blog whose visibility is explicitly not public rather than unset.
 */
package com.gallavio.blog.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Blog settings mapped to JSON through the keys given in SerializedName.
 */
public class Blog implements Serializable {

    /**
     * Stays 20000 when the JSON lacks this key, since Gson builds the object through the
     * no-argument constructor, so field initializers run.
     */
    @SerializedName("blogpostclientdescriptionlimit")
    private int blogpostclientdescriptionlimit = 20000;

    @SerializedName("coverid")
    private Long coverid = null;

    @SerializedName("id")
    private Long id = null;

    @SerializedName("name")
    private String name;

    /**
     * The JSON key is public, which is a Java keyword, so the field takes another name.
     */
    @SerializedName("public")
    private Boolean publicBlog = null;

    @SerializedName("tagline")
    private String tagline;

    @SerializedName("url")
    private String url;

    public static Blog createNewBlog() {
        Blog blog = new Blog();
        // A plain new Blog() leaves this null, whereas blogs made here start as not public.
        blog.publicBlog = false;

        return blog;
    }

    public int getBlogpostclientdescriptionlimit() {
        return blogpostclientdescriptionlimit;
    }

    public Long getCoverid() {
        return coverid;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTagline() {
        return tagline;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns a Boolean that can be null, so unboxing it directly throws a NullPointerException.
     */
    public Boolean isPublic() {
        return publicBlog;
    }

    public void setBlogpostclientdescriptionlimit(int blogpostclientdescriptionlimit) {
        this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
    }

    public void setCoverid(Long coverid) {
        this.coverid = coverid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublic(Boolean publicBlog) {
        this.publicBlog = publicBlog;
    }

    public void setTagLine(String tagline) {
        this.tagline = tagline;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
