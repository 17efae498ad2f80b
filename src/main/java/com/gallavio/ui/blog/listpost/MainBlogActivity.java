/*
 * Hosts the blog list: it installs the toolbar with an up arrow, puts a BlogListFragment into the
 * content frame and goes back when home is pressed. It also acts as its own ActivityProvider, and
 * createIntent builds the intent that launches it.
 */
package com.gallavio.ui.blog.listpost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;

import base.BaseActivity;

import fragment.FragmentUtils;

import host.ActivityProvider;

public class MainBlogActivity extends BaseActivity
        implements ActivityProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_blog);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.common_blog);

        if (getSupportActionBar() != null) {
            getSupportActionBar().x(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        BlogListFragment blogContent = (BlogListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment manager restores fragments after the activity is recreated, so a new list
        // is added only when the frame is still empty, which avoids a second copy.
        if (blogContent == null) {
            blogContent = BlogListFragment.newInstance();
            FragmentUtils.INSTANCE.addFragment(getSupportFragmentManager(), blogContent, R.id.content_frame);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public static Intent createIntent(final Context context) {
        return new Intent(context, MainBlogActivity.class);
    }
}
