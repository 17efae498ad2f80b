/*
 * Maps between file extensions and MIME types through Android's shared MimeTypeMap behind
 * UrlNameParser's methods. stripExtension turns an extension into a type, sanitize turns a type
 * into an extension, and isSafeName tests membership in a one-entry audio type list.
 */
package app.android;

import android.webkit.MimeTypeMap;

import app.dialog.UrlNameParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidMimeTypeResolver extends UrlNameParser {
    private static final List<String> audioMimeTypes = new ArrayList<String>();
    private MimeTypeMap mimeTypeMap;

    static {
        audioMimeTypes.add("audio/mpeg");
    }

    public AndroidMimeTypeResolver() {
        this.mimeTypeMap = MimeTypeMap.getSingleton();
    }

    @Override
    public String stripExtension(String extension) {
        // Locale.ENGLISH keeps the lowercasing the same whatever the device locale is.
        return this.mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean isSafeName(String name) {
        return audioMimeTypes.contains(name);
    }

    @Override
    public String sanitize(String input) {
        return this.mimeTypeMap.getExtensionFromMimeType(input);
    }
}
