package file;

import resource.wrap.SimpleResource;

import java.io.File;

/**
 * Adds nothing to SimpleResource and only fixes its type parameter to File.
 */
public class FileFetcher extends SimpleResource<File> {

    /**
     * Constructor for a Resource wrapping an object of type {@link File}.
     *
     * @param data input data.
     */
    public FileFetcher(File data) {
        super(data);
    }
}
