package app.media4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * The realtimes reader class.
 *
 * This class can read chunks of data, box-by-box, from the given input stream.
 *
 * The general idea is to call {@link #advance} until it completes, and use to {@link #getName()}
 * and {@link #getData} to fetch data of current box.
 *
 * Sample usage:
 *
 * <code>
 *     RealTimesReader reader = new RealTimesReader(is, names);
 *
 *     while (reader.advance()) {
 *         final byte[] data = reader.getData();
 *         final String boxName = reader.getName();
 *
 *         //  do something with the data of the box
 *     }
 * </code>
 */
public class RealTimesReader {
    private DataInputStream input;
    private Set<String> wantedNames;
    private String currentName;
    /**
     * Body bytes of the current box left after its header. A value of 0 comes from a size field of
     * 0.
     */
    private long skipSize;
    private byte[] currentData;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. This is the largest body getData will load into memory.
     */
    private final int maxChunkSize = 16*1024*1024;
    public RealTimesReader(InputStream is, Set<String> wantedNames) {
        input = new DataInputStream(is);
        this.wantedNames = wantedNames;
    }

    private boolean isWanted(String boxName) {
        return wantedNames.contains(boxName);
    }

    private String readName() throws IOException {
        byte[] nameBuf = new byte[4];
        input.read(nameBuf);
        return new String(nameBuf);
    }

    private long readSize() throws IOException {
        // Masked to unsigned 32 bits, so 0xFFFFFFF0 becomes 4294967280 rather than a negative
        // number.
        return (long)input.readInt() & 0xFFFFFFFFL;
    }

    private boolean skipBody() {
        try {
            input.skip(skipSize);
        } catch (IOException ex) {
            RtLog2.errorWithCause("RP-RealTimes", ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Get the name of a current box, section of the file.
     *
     * @return 4 bytes that tells what are the data in the box is about.
     */
    public String getName() {
        return currentName;
    }

    /**
     * Advance to next box.
     *
     * The unread body of a box that is not wanted is skipped before the next header is read.
     *
     * @return {@code false} - reading error, or a box that is not wanted has no size. {@code true} - advance successful.
     */
    public boolean advance() {
        try {
            // Skips only an unwanted box's body. If getData already read it, the stream is already
            // at the next header.
            if (null != currentName && !isWanted(currentName) && null == currentData) {
                skipBody();
            }
            // An unwanted box with size 0 has no known end to skip to, so reading stops here.
            if ((null != currentName && !isWanted(currentName)) && skipSize == 0) {
                return false;
            }

            long size = readSize();
            currentName = readName();

            // The header is 4 size bytes plus 4 name bytes, plus 8 more when size == 1 signals a
            // 64-bit size. Example: size 100 leaves 92 body bytes, and large size 100 leaves 84.
            if (size == 0) {
                skipSize = 0;
            } else if (size == 1) {
                long largeSize = input.readLong();
                skipSize = largeSize - 4 - 4 - 8;
            } else {
                skipSize = size - 4 - 4;
            }

            // Clears the previous box's data so getData reads the new body.
            currentData = null;
            return true;
        } catch (IOException ex) {
            RtLog2.errorWithCause("RP-RealTimes", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Get current box data.
     *
     * @return data of current box in one piece, whole thing in RAM, or {@code null} if the
     * box is larger than {@code maxChunkSize} or reading fails.
     */
    public byte[] getData() {
        if (null != currentData) {
            return currentData;
        }

        try {
            // Bodies over the cap return null. This guard keeps the int cast below from
            // truncating.
            if (skipSize > maxChunkSize) {
                return null;
            }
            currentData = new byte[(int)skipSize];
            input.read(currentData);

            return currentData;
        } catch (IOException ex) {
            RtLog2.errorWithCause("RP-RealTimes", ex.getMessage(), ex);
            return null;
        }
    }

}
