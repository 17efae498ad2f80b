/*
 * Screen that shows a blog post detail by hosting a BlogPostDetailFragment in content_frame.
 * createIntent starts it with a Config extra. Config carries either a blog post, kept as a JSON
 * string and parsed back on request, or an item GUID for a new post, along with a description
 * limit and a mode.
 */
package com.gallavio.ui.blog.detailpost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import base.BaseActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.json.JsonParserImpl;

import fragments.FragmentHelper;

import java.io.Serializable;

public class DetailBlogPostActivity extends BaseActivity {

    public static Intent createIntent(Context context, Config config) {
        Intent intent = new Intent(context, DetailBlogPostActivity.class);
        // Config is Serializable, so it travels as a Serializable extra; readers must use this
        // exact key.
        intent.putExtra("DetailBlogPostActivityrequest_config", config);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_blog_post);
        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar) {
            supportActionBar.x(true);
        }
        setTitle(R.string.title_activity_new_blog_post);
        // After recreation the fragment manager may already hold the fragment, so a new one is
        // added only when none is found, avoiding two stacked fragments.
        BlogPostDetailFragment fragment = (BlogPostDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (null == fragment) {
            fragment = BlogPostDetailFragment.newInstance();
            FragmentHelper.INSTANCE.addFragment(getSupportFragmentManager(), fragment, R.id.content_frame);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the home (up) button is handled here, by routing it through onBackPressed; other
        // items go to the superclass.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    public static class Config implements Serializable {
        private final int blogpostclientdescriptionlimit;
        private final String itemGuidToAdd;
        /**
         * Holds the post as a JSON string rather than a BlogPost; null when built for a new post.
         */
        private final String blogPostObjectToOpen;
        private final Mode mode;

        public Config(BlogPost blogPostToOpen, int blogpostclientdescriptionlimit) {
            mode = Mode.OPEN_BLOG_POST;
            this.itemGuidToAdd = null;
            blogPostObjectToOpen = convertToJson(blogPostToOpen);
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        private String convertToJson(BlogPost blogPostObject) {
            return JsonParserImpl.create().toJson(blogPostObject);
        }

        public Config(String itemGuidToAdd, int blogpostclientdescriptionlimit) {
            mode = Mode.NEW_BLOG_POST;
            this.itemGuidToAdd = itemGuidToAdd;
            this.blogPostObjectToOpen = null;
            this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
        }

        public int getBlogpostclientdescriptionlimit() {
            return blogpostclientdescriptionlimit;
        }

        public String getItemGuidToAdd() {
            return itemGuidToAdd;
        }

        public Mode getMode() {
            return mode;
        }

        /**
         * Parses the stored JSON into a fresh BlogPost on each call, or returns null for a Config
         * built with an item GUID.
         */
        public BlogPost getBlogPosToOpen() {
            if (blogPostObjectToOpen == null) {
                return null;
            }

            return JsonParserImpl.create().fromJson(blogPostObjectToOpen,
                    BlogPost.class);
        }

        public enum Mode {NEW_BLOG_POST,
            OPEN_BLOG_POST,
            EDIT_BLOG_POST}
    }
}
