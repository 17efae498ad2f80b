package com.gallavio.client.share.intent.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.dialog.PlatformLocator;

/**
 * The "copy link" entry of the share chooser: puts the link it was started with on the clipboard
 * and closes.
 */
public class ShareCopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link != null) {
            PlatformLocator.inject(link.toString());
        }
        finish();
    }
}
