package app.sync.model;

/**
 * A sync anchor represents the sync status of a source.
 */
public interface SyncAnchor {

    /**
     * parse must accept the strings that serialize produces, since the config stores the anchor as
     * that string.
     */
    public void parse(String anchor);

    public String serialize();

    public void reset();
}
