/*
 * Walks a stream as a sequence of atoms, each with a 32-bit size and a four-character type, and
 * descends into the types in the allowed set. Each next() call first skips the rest of the
 * previous atom when its type is not allowed and getPayload() did not read it. Allowed atoms are
 * left unread, so their children are the next headers read. getPayload() reads the current body on
 * demand and caches it until the next header.
 */
package app.media4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class AtomReader {
    /**
     * Upper bound in bytes for getPayload: 1 * 1024 * 1024 * 16 = 16,777,216.
     */
    private final int maxPayloadSize = 1 * 1024 * 1024 * 16;
    private Set<String> allowedTypes;
    /**
     * Body length after the header; 0 means the atom runs to the end of the stream.
     */
    private long atomSize;
    private String atomType;
    private byte[] payload;
    private DataInputStream input;

    public AtomReader(InputStream input, Set<String> allowedTypes) {
        this.input = new DataInputStream(input);
        this.allowedTypes = allowedTypes;
    }

    private boolean isAllowed(String type) {
        return allowedTypes.contains(type);
    }

    private String readType() throws IOException {
        byte[] typeBuf = new byte[4];
        input.readFully(typeBuf);
        return new String(typeBuf);
    }

    private long readSize() throws IOException {
        // Masks to an unsigned value, so a stored 0xFFFFFFFF gives 4294967295 rather than -1.
        return input.readInt() & 0xffffffffL;
    }

    private boolean skipPayload() {
        try {
            long remaining = atomSize;
            while (remaining > 0) {
                long skipped = input.skip(remaining);
                // When skip makes no progress, one byte is read instead; at end of stream the loop
                // stops and the method still returns true.
                if (skipped <= 0) {
                    if (input.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return true;
        } catch (IOException e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            return false;
        }
    }

    public String getType() {
        return atomType;
    }

    public boolean next() {
        try {
            // The payload check stops a body already consumed by getPayload from being skipped a
            // second time.
            if (atomType != null && !isAllowed(atomType) && payload == null) {
                skipPayload();
            }

            // A non-container atom with size 0 extends to the end of the stream, so no further
            // header can follow and iteration ends.
            if (atomType != null && !isAllowed(atomType) && atomSize == 0) {
                return false;
            }

            long size = readSize();
            atomType = readType();
            // For size 1 the 64-bit size includes a 16-byte header (size, type and the 64-bit size
            // itself), so 40 gives a 24-byte body.
            if (size == 0) {
                // takes up rest of file
                atomSize = 0;
            } else if (size == 1) {
                // extended size
                atomSize = input.readLong() - 16;
            } else {
                // The plain header is 8 bytes, so a size field of 24 leaves a 16-byte body.
                atomSize = size - 8;
            }
            // Clearing the cache makes getPayload read the new body, and lets the next call know
            // the body still has to be skipped.
            payload = null;
            return true;
        } catch (IOException e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            return false;
        }
    }

    public byte[] getPayload() {
        if (payload != null) {
            return payload;
        }

        try {
            // A negative size comes from a header that declares less than its own length, for
            // example size 4, which gives -4.
            if (atomSize < 0 || atomSize > maxPayloadSize) {
                return null;
            }

            // The range check above keeps atomSize within int range for this cast.
            payload = new byte[(int)atomSize];

            // readFully moves the stream past the body, so the next header read starts right after
            // it.
            input.readFully(payload);
        } catch (IOException e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            return null;
        }

        return payload;
    }
}
