package com.altarel.realtimes.sdksupport;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * An SDK host's source of media that is not on the device ("rtexternal" URIs).
 */
public interface ExternalMediaProvider {
    /**
     * @return The image at about the given size, or null when there is none.
     */
    Bitmap loadImage(Uri uri, int width, int height) throws IOException;

    /**
     * Writes the media into the file, from the given byte offset on (-1 for the whole file).
     */
    void downloadFile(Uri uri, File destination, long startOffset, ExternalMediaQualityOptions quality) throws IOException;
}
