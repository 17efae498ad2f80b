/*
 * String helpers for '/'-separated paths: names, extensions, parents, joining and containment
 * tests.
 */
package app.media4;

import java.io.File;

public final class PathUtils {

    /**
     * A dot is used only if it lies after the last '/': "a/b.mp4" gives "b", "a.b/c" gives "c",
     * and ".x" gives an empty string.
     */
    public static String getFileNameWithoutExtension(String filename) {
        int dot;
        int sep = filename.lastIndexOf('/');
        dot = filename.lastIndexOf('.');
        if (dot == -1) {
            dot = filename.length();
        }
        if (dot > sep) {
            return filename.substring(sep + 1, dot);
        }
        return filename.substring(sep + 1);
    }

    public static boolean isInDirectory(String filePath, File directory) {
        return ((directory != null) && (filePath != null)) ? isChildPath(filePath, directory.getAbsolutePath()) : false;
    }

    /**
     * The character right after the prefix must be '/', so "/sd2/f" is not inside "/sd", and a
     * path equal to the directory is not its child.
     */
    public static boolean isChildPath(String filePath, String directory) {
        boolean isChild = false;
        if (filePath != null && filePath.startsWith(directory)) {
            isChild = filePath.length() > directory.length() && filePath.charAt(directory.length()) == '/';
            return isChild;
        }
        return isChild;
    }

    public static String getFileName(String filename) {
        int sep = filename.lastIndexOf('/');
        if (sep >= 0) {
            return filename.substring(sep + 1);
        }
        // With no '/' at all the result is empty, not the whole input.
        return "";
    }

    public static String joinPath(String firstPart, String secondPart) {
        int firstLength = firstPart.length();
        int secondLength = secondPart.length();
        StringBuilder path = new StringBuilder(firstLength + 1 + secondLength);
        path.append(firstPart);
        if (firstLength > 0) {
            // One '/' is inserted only between non-empty parts that lack one at the seam:
            // ("a","b") gives "a/b", ("a/","b") gives "a/b", ("","b") gives "b".
            if (!(firstPart.charAt(firstLength - 1) == '/' || secondLength <= 0 || secondPart.charAt(0) == '/')) {
                path.append('/');
            }
        }
        path.append(secondPart);
        return path.toString();
    }
    
    /**
     * Gets the extension of the given path
     * 
     * @param path path to get extension
     * 
     * @return extension (without dot)
     */
    public static String getExtension (String path) {
        int sep = path.lastIndexOf('.');
        int filenameSep = path.lastIndexOf('/'); // Dot must be after last separator
        // sep > 0 excludes a leading dot, so ".nomedia" has no extension.
        if (sep > 0 && (sep > filenameSep)) {
            return path.substring(sep + 1).toLowerCase();
        }
        return "";
    }
    
    /**
     * replace the file extension with the given extension
     * 
     * @param path path to replace extension
     * @param extension extension to use on replacement
     * 
     * @return new path
     */
    public static String replaceExtension(String path, String extension) {
        int sep = path.lastIndexOf('.');
        int filenameSep = path.lastIndexOf('/'); // Dot must be after last sep.
        String retVal = path;
        // An existing extension is replaced with the new one lowercased, or stripped when the new
        // one is null or empty; without one, the new extension is appended with its case kept,
        // e.g. ("a/b", "MP4") gives "a/b.MP4".
        if (sep > 0 && (sep > filenameSep)) {
            retVal = retVal.substring(0, sep);
            if (extension != null && extension.length() > 0) {
                retVal = retVal + "." + extension.toLowerCase();
            }
        } else if (extension != null && extension.length() > 0) {
            retVal = retVal + "." + extension;
        }
        return retVal;
    }

    public static String getParentPath(String path) {
        int sep = path.lastIndexOf('/');
        if (sep >= 0) {
            return path.substring(0, sep);
        }
        return path;
    }
}
