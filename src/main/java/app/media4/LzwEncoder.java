/*
 * Compresses one frame's palette indices with GIF's LZW. encode walks the pixels and keeps, as
 * prefix, the code of the longest run matched so far. It looks up prefix plus the next pixel in a
 * table. When that pair is new, it emits the prefix and adds the pair as the next code. emit packs
 * the codes into bytes, writeByte gathers the bytes into 255-byte blocks, and flushBlock writes
 * each block after its length. Code width and block state are fields shared by these calls.
 */
package app.media4;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes a frame's palette indices as GIF image data: the minimum code size, then the LZW codes
 * (least significant bit first, 9 to 12 bits wide) in sub-blocks of up to 255 bytes, then the
 * block terminator.
 */
class LzwEncoder {
    /**
     * Twelve-bit codes allow at most 4096 table entries.
     */
    private static final int MAX_CODE = 4096;

    private final int width;
    private final int height;
    private final byte[] pixels;
    private final int initCodeSize;

    private OutputStream out;
    private final byte[] block = new byte[255];
    private int blockSize;
    private int bitBuffer;
    private int bitCount;
    private int codeSize;
    private int next;
    private int clearCode;

    LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // GIF needs a minimum code size of at least 2, even for one-bit images.
        this.initCodeSize = Math.max(2, colorDepth);
    }

    void encode(OutputStream os) throws IOException {
        out = os;
        out.write(initCodeSize);
        // With 8-bit colour, clear is 256, end is 257, new entries start at 258 and codes begin 9
        // bits wide.
        clearCode = 1 << initCodeSize;
        int endCode = clearCode + 1;
        HashMap<Integer, Integer> table = new HashMap<>();
        codeSize = initCodeSize + 1;
        next = clearCode + 2;
        emit(clearCode);

        int count = width * height;
        int prefix = -1;
        for (int i = 0; i < count; i++) {
            int k = pixels[i] & 0xff;
            if (prefix < 0) {
                prefix = k;
                continue;
            }
            // Prefix is below 4096 and k below 256, so each pair gets its own key.
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            emit(prefix);
            if (next < MAX_CODE) {
                table.put(key, next++);
            } else {
                emit(clearCode);
                table.clear();
                next = clearCode + 2;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            emit(prefix);
        }
        emit(endCode);
        // Pads the last partial byte with zero bits.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        flushBlock();
        out.write(0);
    }

    private void emit(int code) throws IOException {
        // Packed least significant bit first; at most 7 bits wait here, so a 12-bit code fits the
        // int.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        if (code == clearCode) {
            codeSize = initCodeSize + 1;
        } else if (next > (1 << codeSize) - 1 && codeSize < 12) {
            codeSize++;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == block.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }
}
