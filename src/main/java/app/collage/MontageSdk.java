/*
 * Performs one-time setup of the montage SDK and its style-transfer plugin. Two independent
 * guarded steps run in order. The first installs the log adapter, Base64-decodes the data, iv and
 * key fields of props, decrypts the data into the SDK key and initializes the SDK. The second
 * registers the style-transfer plugin when it is supported. A failure in the first step is only
 * logged and does not prevent the second, and nothing is thrown to the caller.
 */
package app.collage;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.EncodedValue;
import com.gallavio.security.AesCipher;
import com.gallavio.util.Logger;
import com.gallavio.util.NonFatalError;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.styletransfer.StyleTransferToolPlugin;

import photo.editor.plugin.PluginRegistry;

@SuppressWarnings("all")
public class MontageSdk {

    private static final String MY_TAG = "MontageSdk";

    public static void init(@NonNull Context context, @NonNull EncodedValue props) {
        Logger.info(MY_TAG, () -> initStartMessage());
        // The log adapter is installed before decoding and initialization, so the SDK's own
        // messages go through Logger from the start.
        try {
            // capture all log messages emitted by the SDK
            RealTimesSDK.initLog(new MontageRtLog());

            // Each of the three fields is Base64 text; a malformed field throws here and skips SDK
            // initialization entirely.
            byte[] data = Base64.decode(props.data, Base64.DEFAULT);
            byte[] iv = Base64.decode(props.iv, Base64.DEFAULT);
            byte[] raw = Base64.decode(props.key, Base64.DEFAULT);
            // The decrypted bytes become a String in the platform default charset.
            String key = new String(AesCipher.decryptWithRawKey(raw, data, iv));

            // pass the decrypted key to the SDK
            RealTimesSDK.initialize(context, key);

        } catch (Exception e) {
            Logger.errorWithCause(MY_TAG,  () -> initFailedMessage(), e);
        }

        try {
            // Catches Throwable, not just Exception, so even errors from plugin creation are
            // logged and recorded without failing init.
            if (StyleTransferToolPlugin.isSupported()) {
                PluginRegistry.register(StyleTransferToolPlugin.create(context));
            } else {
                Logger.info(MY_TAG, () -> styleTransferUnsupportedMessage());
            }
        } catch (Throwable e) {
            Logger.errorWithCause(MY_TAG, () -> styleTransferFailedMessage(), e);
            // do not abort init and record non fatal error instead
            NonFatalError.create(MY_TAG, "Style transfer tool plugin installation").recordException(e);
        }
    }

    private static String initStartMessage() {
        return "Performing montage sdk initialization";
    }

    private static String initFailedMessage() {
        return "Failed to init montage sdk ";
    }

    private static String styleTransferUnsupportedMessage() {
        return "Style transfer tool plugin not supported";
    }

    private static String styleTransferFailedMessage() {
        return "Failed to install style transfer tool plugin";
    }

}
