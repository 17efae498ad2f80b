/*
 * Logs the user out of the OAuth service. buildLogoutJson wraps the current access and refresh
 * tokens in a data object, performLogout Base64-encodes that JSON into the key parameter and posts
 * it to the login/oauth logout call through SapiHandler, and logout() exposes the request as a
 * Completable. A response carrying an error entry raises LogoutFailedException.
 */
package com.gallavio.client.controller;

import app.codec.Base642;
import com.gallavio.client.configuration.Configuration;
import org.json.JSONException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;
import auth.Token;
import io.reactivex.rxjava3.core.Completable;
import json.JsonObject;

import java.util.Vector;

public class OAuth2LogoutTask {

	private static final String TAG_LOG = "OAuth2LogoutTask";

	private final Configuration configuration;

	private final SapiHandler sapiHandler;

	public OAuth2LogoutTask(Configuration configuration) {
		// Builds its own SapiHandler from the configuration; the two-argument constructor lets
		// callers pass a different handler.
		this(configuration, new SapiHandler(configuration, configuration.buildSyncConfig()));
	}

    private static String composeErrorMessage() {
        return "Error composing json logout" ;
    }

    private static String logoutFailedMessage(JsonObject out) {
        return "Logout failed: " + out;
    }

    private static String logoutSuccessMessage() {
        return "Logout successful";
    }

	private void performLogout() throws Throwable {
		Vector<String> params = new Vector<>();
		params.add("platform=android");
		params.add("keytype=accesstoken");
		// getBytes() with no charset uses the platform default encoding before Base64.
		params.add("key=" + new String(Base642.encode(buildLogoutJson().getBytes())));
		JsonObject out = sapiHandler.query("login/oauth", "logout", params, null, null, "POST");

		// A null response counts as success; only a response with an "error" key fails.
		if(out != null && out.has("error")) {
			Logger.errorWith(TAG_LOG,  () -> logoutFailedMessage (out));
			throw new LogoutFailedException();
		}

        Logger.info(TAG_LOG, () -> logoutSuccessMessage());
	}

	public String buildLogoutJson() {
		JsonObject data = new JsonObject();
		JsonObject root = new JsonObject();

		Token token = configuration.buildSyncConfig().getToken();

		// If any put throws, the error is logged and root is returned without its data entry
		// rather than failing.
		try {
			data.put("accesstoken", token.getAccessToken());
			data.put("valid", "true");
			data.put("platform", "android");
			data.put("refreshtoken", token.getRefreshToken());

			root.put("data", data);
		} catch (JSONException e) {
			Logger.errorLazyWithCause(TAG_LOG, () -> composeErrorMessage(), e);
		}

		return root.toString();
	}

	public Completable logout() {
		// fromAction defers the request until subscription; each subscription sends it again, and
		// any thrown exception becomes the Completable's error.
		return Completable.fromAction(this::performLogout);
	}

	public OAuth2LogoutTask(Configuration configuration, SapiHandler sapiHandler) {
		this.configuration = configuration;
		this.sapiHandler = sapiHandler;
	}

	public static class LogoutFailedException extends Exception {}
}
