/*
 * Supplies the push token by asking Firebase Messaging for it. The returned Task completes
 * asynchronously, so callers must attach listeners instead of reading it at once.
 */
package com.gallavio.android.controller;

import app.dialog.PushTokenProvider;

import com.gallavio.util.Logger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseTokenProvider implements PushTokenProvider {

	@Override
	public Task<String> getToken() {
		Logger.debug("AndroidGoogleCloudMessagingTokenProvider", "Retrieving firebase token");
		return FirebaseMessaging.getInstance().getToken();
	}

}
