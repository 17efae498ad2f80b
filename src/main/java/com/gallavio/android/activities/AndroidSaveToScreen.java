package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.client.controller.Controller;

/**
 * Lets the user pick the device folder that the items of the source REFRESHABLE_PLUGIN_ID_PARAM
 * are saved to. The result carries the folder as RESULT_PATH_SELECTED and echoes PARAM_BWS_FORCED.
 */
public class AndroidSaveToScreen extends ScreenBasicFragmentActivity {

    private AndroidSaveToFileBrowserViewController browserController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actsaveto);

        Controller controller = Controller.getInstance();
        setTitle(controller.getStorage().getString("save_to_screen_title"));

        AndroidFileBrowserView browserView = new AndroidFileBrowserView();
        // The controller needs the fragment attached to its activity when it is built.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.saveto_browser_container, browserView)
                .commitNow();

        browserController = new AndroidSaveToFileBrowserViewController(browserView, controller);
        browserController.browseSource(getIntent().getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", -1));
        browserView.setOnItemClickListener(browserController);
        browserController.initView();

        findViewById(R.id.saveto_save_button).setOnClickListener(v -> returnSelectedFolder());
    }

    private void returnSelectedFolder() {
        Intent data = new Intent();
        data.putExtra("RESULT_PATH_SELECTED", browserController.getCurrentFolder());
        data.putExtra("PARAM_BWS_FORCED", getIntent().getBooleanExtra("PARAM_BWS_FORCED", false));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder; from the top folder it leaves the screen with no result.
        if (!browserController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }
}
