package file;

import resource.wrap.j_2;

import java.io.File;

/**
 * Adds nothing to j_2 and only fixes its type parameter to File.
 */
public class FileFetcher extends j_2<File> {

    /**
     * Constructor for an s_2 wrapping an object of type {@link File}.
     *
     * @param data input data.
     */
    public FileFetcher(File data) {
        super(data);
    }
}
