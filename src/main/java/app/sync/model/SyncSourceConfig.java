package app.sync.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistable information associated with a sync source (URIs, encoding,
 * anchor, etc).
 */
public class SyncSourceConfig {

    /**
     * Field order here follows the stream layout used by readFrom and writeTo.
     */
    private String sourceUri;      // this source URI
    private SyncAnchor anchor;
    private int maxItems;
    private String encoding;
    private String description;
    private String targetUri;
    /**
     * Stays -1 until a revision is read from a stream of version 602 or later.
     */
    private int revision = -1;    // config revision

    /** formatVersion represents the current format of the SyncSourceConfig file */
    private int formatVersion = 603;

    /**
     * Creates a new SyncSourceConfig for the given source
     *
     * @param sourceUri is the uri of this source
     * @param targetUri is the uri of the remote source
     */
    public SyncSourceConfig(String sourceUri, String targetUri, String description) {
        // Defaults are b64 encoding and 200 max items. The anchor stays null until setAnchor is
        // called.
        this.sourceUri    = sourceUri;
        this.targetUri    = targetUri;
        this.encoding     = "b64";
        this.maxItems     = 200;
        this.description  = description;
        this.anchor       = null;
    }

    /**
     * Load the configuration from the given input stream. The method does not
     * close the input stream.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        // An anchor must already be set, because the stored value is parsed into it in place.
        int version = dis.readInt();
        sourceUri = dis.readUTF();
        targetUri = dis.readUTF();
        encoding = dis.readUTF();
        maxItems = dis.readInt();
        description = dis.readUTF();
        // Before 603 the anchor was two longs, rebuilt here as "last,next", for example 10 and 20
        // giving "10,20".
        if (version < 603) {
            long last   = dis.readLong();
            long next   = dis.readLong();
            anchor.parse(last + "," + next);
        } else {
            String a = dis.readUTF();
            // An empty string was written for an unset anchor.
            if (a.length() > 0) {
                anchor.parse(a);
            }
        }

        // Streams older than 602 have no revision, so the current value is kept.
        if (version >= 602) {
            revision = dis.readInt();
        }

        // always write with current format
        formatVersion = 603;
    }

    /**
     * @return is the uri of this source
     */
    public String getSourceUri() {
        return sourceUri;
    }

    /**
     * @return is the source description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the sync anchor
     *
     * @see SyncAnchor
     */
    public SyncAnchor getAnchor() {
        return anchor;
    }

    /**
     * @return the max items value
     */
    public int getMaxItems() {
        return maxItems;
    }

    /**
     * @return the target URI for the source
     */
    public String getTargetUri() {
        return targetUri;
    }

    /**
     * Writes this configuration into the given output stream
     */
    public void writeTo(DataOutputStream dos) throws IOException {
        // Writes in the same order that readFrom reads, starting with the format version.
        dos.writeInt(formatVersion);
        dos.writeUTF(sourceUri);
        dos.writeUTF(targetUri);
        dos.writeUTF(encoding);
        dos.writeInt(maxItems);
        dos.writeUTF(description);
        // The anchor string is always written; an empty string stands for an unset anchor.
        if (anchor != null) {
            dos.writeUTF(anchor.serialize());
        } else {
            dos.writeUTF("");
        }
        dos.writeInt(revision);
    }

    /**
     * Sets the item encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Sets the sync source anchor
     */
    public void setAnchor(SyncAnchor anchor) {
        this.anchor = anchor;
    }

    /**
     * Sets the max items value.
     */
    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }
}
