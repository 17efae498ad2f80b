package app.mediametadata;

/**
 * Metadata table for file items.
 */
public class FilesMetadata extends BaseMetadata {

    public FilesMetadata() {
        // The backing table becomes "files_metadata2", because openTable appends that suffix.
        super("files");
    }

}
