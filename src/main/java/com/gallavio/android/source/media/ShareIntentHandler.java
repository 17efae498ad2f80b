/*
 * Unpacks share intents and forwards their content to a MediaCallback. Shared text goes to
 * onSourceChanged together with a file name. Each stream Uri of a multi-item share goes to
 * onUriReceived. A missing intent, missing extras or a missing value ends the call without a
 * message.
 */
package com.gallavio.android.source.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.SpannableString;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;

public class ShareIntentHandler {
    private final MediaCallback delegate;

    private ShareIntentHandler(MediaCallback delegate) {
        this.delegate = delegate;
    }

    public static ShareIntentHandler of(MediaCallback delegate) {
        return new ShareIntentHandler(delegate);
    }

    public void handleTextShare(Intent intent, @NonNull String fileName) {
        if (intent == null) return;
        if (intent.getExtras() == null) return;

        Object shareText = intent.getExtras().get(Intent.EXTRA_TEXT);
        if (shareText == null) return;

        String text = shareText.toString();
        // A blank name falls back to the shared text itself. Sharing "hello" with no subject
        // passes "hello" as both the text and the file name.
        String fileNameCopy = StringUtil.isBlank(fileName) ? shareText.toString() : fileName;

        // Only String and SpannableString are forwarded. Any other extra type is logged, and the
        // user sees the generic share error.
        if (shareText instanceof String || shareText instanceof SpannableString) {
            delegate.onSourceChanged(text, fileNameCopy);
        } else {
            Logger.traceWith("MediaShareHelper", () -> extraTextUnsupportedMessage());
            Controller.getInstance().getConnectionProvider()
                    .showMessage(
                            Controller.getInstance().getStorage().getString("share_error_generic_error")
                    );
        }
    }

    public void handleStreamList(Intent intent) {
        if (intent == null) return;

        ArrayList<Parcelable> streams = intent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (streams == null) return;
        for (Parcelable streamUri : streams) {
            // Entries are cast to Uri one at a time. Null entries are skipped, and the rest are
            // delivered in list order.
            Uri uri = (Uri) streamUri;
            if (uri == null) continue;

            delegate.onUriReceived(uri);
        }
    }

    private static String extraTextUnsupportedMessage() {
        return "EXTRA_TEXT shared not supported";
    }
}
