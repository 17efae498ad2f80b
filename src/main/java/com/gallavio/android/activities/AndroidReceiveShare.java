package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.source.media.ShareTask;
import com.gallavio.client.controller.Controller;

/**
 * Receives what another app shares with this one (ACTION_SEND, ACTION_SEND_MULTIPLE): ShareTask
 * adds the shared files, text or contact cards to their sources, and the screen closes when the
 * task is done.
 */
public class AndroidReceiveShare extends ScreenBasicFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A shared text is stored under the subject as its file name, when the sender gives one.
        new ShareTask(this, Controller.getInstance(), intent, this,
                intent.getStringExtra(Intent.EXTRA_SUBJECT)).execute();
    }

    /**
     * Called by ShareTask on the UI thread once every shared item has been handled.
     */
    public void onShareComplete(Intent intent) {
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID;
    }
}
