package app.dialog;

/**
 * Parses out information from file names.
 */
public interface FileNameParser {

    /**
     * @param name to strip extension from.
     * @return name without extension.
     */
    String stripExtension(String name);

    /**
     * Returns the extension of the passed file name.
     * If no extensions are present an empty string is returned.
     *
     * @return file extension.
     */
    String getExtension(String fileName);

    /**
     * Extract information from the path of the url.
     * @param url to extract from
     */
    String getNameFromUrl(String url);

    /**
     * Make name safe to store on file system.
     * @param name to sanitize.
     * @return Sanitized name.
     */
    String sanitize(String name);

    /**
     * @param name to check if is contains special characters.
     * @return true if name is safe to store in file system.
     */
    boolean isSafeName(String name);

}
