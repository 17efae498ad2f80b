/*
 * Builds a plain-text send intent for a URL obtained from a UrlSupplier, optionally paired with a
 * copy-to-clipboard option. getIntent fetches the URL, switches to the computation scheduler and
 * maps it through buildIntent. When the availability check passes, a second intent aimed at
 * ShareCopyToClipboardActivity carries the URL as its data. That second intent is returned as an
 * option intent beside the main one. create supplies the check as a DocsAppChecker built from the
 * context.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.dialog.AppEnabledCheck;
import app.dialog.DocsAppChecker;
import app.media.link.UrlSupplier;
import app.share.ShareIntents;

import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;

public class LinkIntentProvider implements ShareIntentProvider {

    private final UrlSupplier linkSource;
    private final Context context;
    private final AppEnabledCheck clipboardOption;

    protected LinkIntentProvider(
            UrlSupplier linkSource,
            Context context,
            AppEnabledCheck clipboardOption) {
        this.linkSource = linkSource;
        this.context = context;
        this.clipboardOption = clipboardOption;
    }

    @Override
    public Single<ShareIntents> getIntent() {
        return linkSource
                .fetch()
                .observeOn(Schedulers.computation())
                .map(this::buildIntent);
    }

    private ShareIntents buildIntent(String url) {
        Logger.debugWith(LinkIntentProvider.class.getSimpleName(), LinkIntentProvider::computeMessage);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // The URL goes under "sms_body" as well as EXTRA_TEXT, so messaging apps that read either
        // key receive it.
        intent.putExtra("sms_body", url);
        intent.putExtra(Intent.EXTRA_TEXT, url);//regular behaviour
        intent.setType("text/plain");

        // Option intents are later placed in the chooser as EXTRA_INITIAL_INTENTS by
        // ShareWithChooser.
        if(clipboardOption.isAvailable()) {
            Intent clipboardIntent = new Intent(context, ShareCopyToClipboardActivity.class);
            clipboardIntent.setData(Uri.parse(url));
            return new ShareIntents(intent, Collections.singletonList(clipboardIntent));
        } else {
            return new ShareIntents(intent);
        }
    }

    private static String computeMessage() {
        return "Compute intent for share";
    }

    public static LinkIntentProvider create(UrlSupplier linkSource, Context context) {
        final DocsAppChecker clipboardOption = new DocsAppChecker(context);
        return new LinkIntentProvider(
                linkSource,
                context,
                clipboardOption);
    }

}
