/*
 * Shows the cast controller as a ChromecastDialog with volume control turned on, and keeps that
 * dialog across configuration changes by hiding it while the framework applies the change, then
 * showing it again.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

import app.cast2.ChromecastDialog;

public class ChromecastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    private ChromecastDialog dialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Relies on onCreateControllerDialog having already stored the dialog. The hide before the
        // super call and the show after it bracket the framework's handling of the new
        // configuration.
        dialog.hide();
        super.onConfigurationChanged(newConfig);
        dialog.show();
    }

	@Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
		dialog = new ChromecastDialog(context);
		dialog.setVolumeControlEnabled(true);
		return dialog;
	}
}
