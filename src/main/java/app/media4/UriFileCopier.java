package app.media4;

import android.content.ContentResolver;
import android.net.Uri;

import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tells file and content URIs apart and copies a content URI's data into a file.
 */
public final class UriFileCopier {
    public static boolean isFileUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isContentUrl(URL url) {
        return url != null && ContentResolver.SCHEME_CONTENT.equals(url.getScheme());
    }

    /**
     * @return false when the URI could not be read or the file not written; the failure is logged.
     */
    public static boolean copyUriToFile(Uri uri, ContentResolver resolver, File destination) {
        try (InputStream input = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(destination)) {
            if (input == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            RtLog2.errorWithCause("RP-Application", "Copy of " + uri + " failed", e);
            return false;
        }
    }
}
