package app.contactsync;

import com.gallavio.contacts.syncml.spds.CodedException;

/**
 * Applies an encoding/decoding algorithm upon a byte array.
 */
public interface SyncCodec {

    /**
     * Set a name for this algorithm.
     * @param name the name of the algorithm
     */
    void setName(String name);

    /**
     * Set the encoding type supported by this algorithm
     * @param encoding the encoding type
     */
    void setEncoding(String encoding);

    /**
     * Apply the strategy of this transformation to the source data.
     * @param data the byte array to work on
     * @return a byte array with the encoded or decoded data
     */
    byte[] encode(byte[] data) throws CodedException;
}
