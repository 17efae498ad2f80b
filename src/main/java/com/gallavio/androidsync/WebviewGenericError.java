/*
 * Error screen for a failed web view. It shows a message and a retry button, swaps in a
 * check-your-connection message when the network status check says so, and closes itself when
 * retry is pressed.
 */
package com.gallavio.androidsync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.net.NetworkStatus2;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;

public class WebviewGenericError extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview_generic_error);



        Button retryButton = findViewById(R.id.webview_retry_button);
        TextView textMessage = (TextView) findViewById(R.id.webview_textview_message);

        NetworkStatus2 networkStatus = new NetworkStatus2();

        // Otherwise the message from the layout stays unchanged.
        if (networkStatus.isCollageEnabled()){
            textMessage.setText(getString(R.string.webview_error_message_check_your_connection));
        }
        retryButton.setOnClickListener(this::onRetryClick);

    }


    private void onRetryClick(View v) {
        // Retry only finishes this activity, so the screen below it in the back stack shows again.
        finish();
    }
}
