package app.media4;

/**
 * Holder for the parameters of an encrypted file.
 */
public class CipherParams {

    /**
     * The arrays are stored as passed and returned as-is by the getters, so later changes to them
     * are visible through this object.
     */
    private final byte[] iv;
    private final byte[] key;
    private int offset;
    private int length;

    /**
     * Construct a CipherParams from raw parameters.
     *
     * @param iv        the raw IV
     * @param key       the raw key
     * @param offset    the offset where the data starts
     * @param length    the length of the data
     */
    public CipherParams(byte[] iv, byte[] key, int offset, int length) {
        this.iv = iv;
        this.key = key;
        this.offset = offset;
        this.length = length;
    }

    /**
     * The size of the header, always 8.
     */
    public int getHeaderSize() {
        // Fixed at 8 whatever the constructor received.
        return 8;
    }

    /**
     * Get the raw iv.
     *
     * @return the raw iv.
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * The size of the tag, always 7.
     */
    public int getTagSize() {
        // Fixed at 7 whatever the constructor received.
        return 7;
    }

    /**
     * Get the length of the data.
     *
     * @return the length passed to the constructor.
     */
    public int getLength() {
        return length;
    }

    /**
     * Get the raw key.
     *
     * @return the raw key.
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * Get the format version, always -1.
     *
     * @return the version
     */
    public int getVersion() {
        // Constant -1, independent of the stored parameters.
        return -1;
    }

    /**
     * Get the offset where the data starts.
     *
     * @return the offset to the data
     */
    public int getOffset() {
        return offset;
    }

}
