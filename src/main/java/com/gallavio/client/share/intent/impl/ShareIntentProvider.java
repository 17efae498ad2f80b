/*
 * Common contract for sources that produce, on subscription, the ShareIntents to launch.
 */
package com.gallavio.client.share.intent.impl;

import io.reactivex.rxjava3.core.Single;

import app.share.ShareIntents;

public interface ShareIntentProvider {

    Single<ShareIntents> getIntent();

}
