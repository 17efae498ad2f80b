/*
 * Builds the font catalog list, picks its default entry and, during construction, requests every
 * font from the font provider using one background HandlerThread. Each request's callback writes
 * its result into the matching DownloadedFont in the shared list. Fonts returned by getFont or
 * getFonts therefore change from not loaded to loaded, or gain an error code, as the requests
 * finish. Call release when done to stop that thread.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;

public class DownloadedFontsManager {

    private final DownloadedFont defaultFont;
    private final ArrayList<DownloadedFont> fonts;
    @Nullable private Handler handler;
    @Nullable private HandlerThread thread;

    public DownloadedFontsManager(Context context) {
        fonts = FontCatalog.buildFontList();
        defaultFont = FontCatalog.findDefaultFont(fonts);

        thread = new HandlerThread("download-fonts");
        thread.start();
        handler = new Handler(thread.getLooper());

        // Requests are issued in catalog order, one per font, and each gets its own callback bound
        // to that font object.
        for (DownloadedFont font : fonts) {
            FontsContractCompat.requestFont(context, FontCatalog.buildRequest(font), createFontCallback(font), handler);
        }
    }

    private FontsContractCompat.FontRequestCallback createFontCallback(DownloadedFont font) {
        return new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int reason) {
                font.setError(reason);
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                font.applyStyle(typeface);
            }
        };
    }

    @NonNull
    public DownloadedFont getFont(int id) {
         // An id that matches no catalog entry yields the default font rather than null.
         return FontCatalog.findFontOrDefault(fonts, id, defaultFont);
    }

    public void release() {
        if (handler != null) {
            // Pending messages are cleared before the looper quits, and nulling handler makes a
            // second release call do nothing.
            this.handler.removeCallbacksAndMessages(null);
            this.handler.getLooper().quitSafely();
            this.handler = null;
            this.thread = null;
        }
    }

    @NonNull
    public DownloadedFont getDefaultFont() {
        return defaultFont;
    }

    public ArrayList<DownloadedFont> getFonts() {
        return fonts;
    }
}
