package app.sync.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An item exchanged during sync, holding its key, name, kind, status and
 * content.
 */
public class SyncItem {

    // Protected
    // ------------------------------------------------------------------------
    protected ByteArrayOutputStream content;
    /**
     * The key stays null until setKey is called; status stays -1 until setStatus is called.
     */
    protected String key;
    protected int status = -1;
    // Private
    // ------------------------------------------------------------------------
    private char kind;
    private String name;
    private long size;
    private String type;
    private String format;

    /**
     * Creates a new SyncItem with given name
     *
     * @param name is the name for this item
     */
    public SyncItem(String name) {
        // Kind defaults to 'N'; type, format and content are null.
        this(name, null, 'N', null, null);
    }

    /**
     * Creates a new SyncItem with given name, type, kind and format
     */
    public SyncItem(String name, String type, char kind, String format) {
        this(name, type, kind, format, null);
    }

    /**
     * Creates a new SyncItem with given parameters
     *
     * @param name    is the name for the item
     * @param type    is the item type
     * @param kind    is the item kind
     * @param format  is the item format
     * @param content is the item content
     */
    public SyncItem(String name, String type, char kind, String format, byte[] content) {
        this.name = name;
        this.type = type;
        this.kind = kind;
        this.format = format;
        // Size stays -1 until non-null content is written.
        this.size = -1;
        this.content = new ByteArrayOutputStream();
        writeContent(content);
    }

    /**
     * @return the key unique identifier for this item
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the item name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the output stream associated with this item
     */
    public OutputStream getContent() throws IOException {
        return content;
    }

    /**
     * @return the item kind
     */
    public char getKind() {
        return kind;
    }

    /**
     * @return the status of the item
     */
    public int getStatus() {
        return status;
    }

    /**
     * Null content is ignored. Each call appends to the buffer, and size is set to the length of
     * that call's array.
     */
    public void writeContent(byte[] content) {

        if (content != null) {
            try {
                getContent().write(content);
                this.size = content.length;
            } catch (IOException e) {
                // The checked IOException is rethrown as an unchecked Error, so callers need no
                // throws clause.
                throw new OutOfMemoryError("Cannot write item content");
            }
        }
    }

    /**
     * Sets the item key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Sets the item name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the status of the item
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
