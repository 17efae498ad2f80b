package app.dialog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public abstract class UrlNameParser implements FileNameParser {

    /**
     * Returns the extension of the passed file name, without the dot "."
     * separator. If no extensions are present an empty string is returned.
     */
    @Override
    public String getExtension(String fileName) {
        String extension = "";
        if (fileName == null) {
            return extension;
        }

        int endIndex = fileName.lastIndexOf('.');
        if (endIndex >= 0) {
            extension = fileName.substring(endIndex + 1);
            // Cuts at the first slash after the last dot, so "host.com/dir" gives "com".
            if (extension.contains("/")) {
                extension = extension.substring(0, extension.indexOf("/"));
            }
        }
        return extension;
    }

    @Override
    public String getNameFromUrl(String url) {
        String fallback = "";
        if (url == null) {
            return fallback;
        }

        // Decoding happens before parsing, so "%2F" becomes "/". If decoding fails, the raw string
        // is used.
        String path = url;
        try {
            path = URLDecoder.decode(path, "UTF-8");
        }
        // We catch IllegalArgumentException too, because of incomplete
        // escapes like "%" that might appear in the URL.
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        try {
            URI u = new URI(path);
            path = u.getAuthority() + u.getPath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length()-1);
            }
        } catch (URISyntaxException e) {
            // Unparseable input, such as a decoded space, falls back to the extension of the whole
            // decoded string.
            return getExtension(path);
        }
        return getExtension(path);
    }

}
