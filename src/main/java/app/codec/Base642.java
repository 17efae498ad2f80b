/*
 * Encodes bytes as Base64 with the '+' and '/' symbols and padding, and decodes Base64 text or
 * bytes back. Decoding first drops every value outside the alphabet except padding, then sizes the
 * output from the padding at the end. It converts all groups but the last in a loop and handles
 * the last 4-symbol group apart, so it emits 1, 2 or 3 bytes. Encoding turns each 3-byte block
 * into 4 symbols and pads a short final block, and encodeToChars can also insert line breaks. The
 * static initializer builds the decode table once, and every method only reads the tables
 * afterwards.
 */
package app.codec;

public class Base642 {
    /**
     * Indexed by a 6-bit value 0 to 63; encodeToChars reads its output symbols from here.
     */
    private static final char[] encodeChars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'};
    /**
     * Indexed by a code from 0 to 127, giving its 6-bit value, or -1 when the code is outside the
     * alphabet; the padding value 61 also stays at -1.
     */
    private static final byte[] decodeTable = new byte[128];
    /**
     * Output values that encode writes, one per 6-bit index.
     */
    private static final byte[] encodeBytes = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    static {
        // Every entry starts at -1, so isBase64Byte rejects any code not set below. Codes 65 to 90
        // then get 0 to 25, codes 97 to 122 get 26 to 51, codes 48 to 57 get 52 to 61, and codes
        // 43 and 47 get 62 and 63.
        int i;
        for (i = 0; i < 128; i++) {
            decodeTable[i] = (byte) -1;
        }
        for (i = 65; i <= 90; i++) {
            decodeTable[i] = (byte) (i - 65);
        }
        for (i = 97; i <= 122; i++) {
            decodeTable[i] = (byte) ((i - 97) + 26);
        }
        for (i = 48; i <= 57; i++) {
            decodeTable[i] = (byte) ((i - 48) + 52);
        }
        decodeTable[43] = (byte) 62;
        decodeTable[47] = (byte) 63;
    }

    /**
     * After stripping, the input needs at least one full 4-symbol group, because the empty string
     * makes charAt(-2) throw StringIndexOutOfBoundsException.
     */
    public static byte[] decodeString(String str) {
        String cleaned = stripInvalidChars(str);
        byte[] bytes;
        // "==" at the end leaves 1 byte in the last group, a single '=' leaves 2, and none leaves
        // 3. For example, 8 symbols ending "==" give (8 / 4 - 1) * 3 + 1 = 4 bytes.
        if (cleaned.charAt(cleaned.length() - 2) == '=') {
            bytes = new byte[((cleaned.length() / 4) - 1) * 3 + 1];
        } else if (cleaned.charAt(cleaned.length() - 1) == '=') {
            bytes = new byte[((cleaned.length() / 4) - 1) * 3 + 2];
        } else {
            bytes = new byte[((cleaned.length() / 4) * 3)];
        }
        int outIndex = 0;
        int i = 0;
        // Stops before the last group so the tail block below can honour padding. With 8 symbols,
        // the loop runs only for i = 0.
        while (i < cleaned.length() - 4) {
            byte b0 = decodeTable[cleaned.charAt(i)];
            byte b1 = decodeTable[cleaned.charAt(i + 1)];
            byte b2 = decodeTable[cleaned.charAt(i + 2)];
            byte b3 = decodeTable[cleaned.charAt(i + 3)];
            // Four 6-bit values fill 24 bits. Byte one is b0 plus the top 2 bits of b1, byte two
            // is the low 4 bits of b1 plus the top 4 of b2, and byte three is the low 2 bits of b2
            // plus b3. Each byte cast drops the bits above 8.
            bytes[outIndex] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[outIndex + 1] = (byte) ((b1 << 4) | (b2 >> 2));
            bytes[outIndex + 2] = (byte) ((b2 << 6) | b3);
            i += 4;
            outIndex += 3;
        }
        // With "==", only the first two symbols of the last group carry data, enough for one byte.
        if (cleaned.charAt(cleaned.length() - 2) == '=') {
            byte b0 = decodeTable[cleaned.charAt(cleaned.length() - 4)];
            byte b1 = decodeTable[cleaned.charAt(cleaned.length() - 3)];
            bytes[bytes.length - 1] = (byte) ((b1 >> 4) | (b0 << 2));
        } else if (cleaned.charAt(cleaned.length() - 1) == '=') {
            byte b0 = decodeTable[cleaned.charAt(cleaned.length() - 4)];
            byte b1 = decodeTable[cleaned.charAt(cleaned.length() - 3)];
            byte b2 = decodeTable[cleaned.charAt(cleaned.length() - 2)];
            bytes[bytes.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[bytes.length - 1] = (byte) ((b2 >> 2) | (b1 << 4));
        } else {
            byte b0 = decodeTable[cleaned.charAt(cleaned.length() - 4)];
            byte b1 = decodeTable[cleaned.charAt(cleaned.length() - 3)];
            byte b2 = decodeTable[cleaned.charAt(cleaned.length() - 2)];
            byte b3 = decodeTable[cleaned.charAt(cleaned.length() - 1)];
            bytes[bytes.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[bytes.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
            bytes[bytes.length - 1] = (byte) (b3 | (b2 << 6));
        }
        return bytes;
    }

    /**
     * Same algorithm as decodeString, with the padding value 61 in place of '='. Null or empty
     * input is returned unchanged, and other input must keep at least 4 values after stripping.
     */
    public static byte[] decodeBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] cleaned = stripInvalidBytes(data);
        byte[] bytes;
        if (cleaned[cleaned.length - 2] == (byte) 61) {
            bytes = new byte[((cleaned.length / 4) - 1) * 3 + 1];
        } else if (cleaned[cleaned.length - 1] == (byte) 61) {
            bytes = new byte[((cleaned.length / 4) - 1) * 3 + 2];
        } else {
            bytes = new byte[((cleaned.length / 4) * 3)];
        }
        int outIndex = 0;
        int inIndex = 0;
        while (inIndex < cleaned.length - 4) {
            byte b0 = decodeTable[cleaned[inIndex]];
            byte b1 = decodeTable[cleaned[inIndex + 1]];
            byte b2 = decodeTable[cleaned[inIndex + 2]];
            byte b3 = decodeTable[cleaned[inIndex + 3]];
            bytes[outIndex] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[outIndex + 1] = (byte) ((b1 << 4) | (b2 >> 2));
            bytes[outIndex + 2] = (byte) ((b2 << 6) | b3);
            inIndex += 4;
            outIndex += 3;
        }
        if (cleaned[cleaned.length - 2] == 61) {
            byte b0 = decodeTable[cleaned[cleaned.length - 4]];
            byte b1 = decodeTable[cleaned[cleaned.length - 3]];
            bytes[bytes.length - 1] = (byte) ((b1 >> 4) | (b0 << 2));
        } else if (cleaned[cleaned.length - 1] == 61) {
            byte b0 = decodeTable[cleaned[cleaned.length - 4]];
            byte b1 = decodeTable[cleaned[cleaned.length - 3]];
            byte b2 = decodeTable[cleaned[cleaned.length - 2]];
            bytes[bytes.length - 2] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[bytes.length - 1] = (byte) ((b2 >> 2) | (b1 << 4));
        } else {
            byte b0 = decodeTable[cleaned[cleaned.length - 4]];
            byte b1 = decodeTable[cleaned[cleaned.length - 3]];
            byte b2 = decodeTable[cleaned[cleaned.length - 2]];
            byte b3 = decodeTable[cleaned[cleaned.length - 1]];
            bytes[bytes.length - 3] = (byte) ((b0 << 2) | (b1 >> 4));
            bytes[bytes.length - 2] = (byte) ((b1 << 4) | (b2 >> 2));
            bytes[bytes.length - 1] = (byte) (b3 | (b2 << 6));
        }
        return bytes;
    }

    private static boolean isBase64Byte(byte b) {
        // Padding is accepted even though its table entry is -1, so it survives stripping. The b
        // >= 0 test keeps negative bytes from indexing the table.
        if (b == (byte) 61) {
            return true;
        }
        if (b >= (byte) 0 && b < 128 && decodeTable[b] != (byte) -1) {
            return true;
        }
        return false;
    }

    private static byte[] stripInvalidBytes(byte[] bytes) {
        // Sized for the case where every byte is kept, then trimmed to the kept count by the copy
        // below.
        byte[] bytes1 = new byte[bytes.length];
        int length = 0;
        for (byte b : bytes) {
            if (isBase64Byte(b)) {
                bytes1[length++] = b;
            }
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes1, 0, result, 0, result.length);
        return result;
    }

    private static String stripInvalidChars(String str) {
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // The char is tested against 128 before the cast, because the cast keeps only the low
            // 8 bits and a larger char could land on an alphabet code.
            if (str.charAt(i) < 128 && isBase64Byte((byte) str.charAt(i))) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    public static byte[] encode(byte[] data) {
        // Output holds 4 values per started 3-byte block: 6 bytes give 8, and 4 bytes (remainder
        // 1) give (4 / 3 + 1) * 4 = 8.
        int remainder = data.length % 3;
        byte[] bytes;
        if (remainder == 0) {
            bytes = new byte[((data.length * 4) / 3)];
        } else {
            bytes = new byte[(((data.length / 3) + 1) * 4)];
        }
        int fullLength = data.length - remainder;
        int inIndex = 0;
        int outIndex = 0;
        while (inIndex < fullLength) {
            // Masking with 255 makes each byte unsigned, so a negative byte does not spread sign
            // bits, and each & 63 keeps one 6-bit index.
            int b0 = data[inIndex] & 255;
            int b1 = data[inIndex + 1] & 255;
            int b2 = data[inIndex + 2] & 255;
            bytes[outIndex] = encodeBytes[(b0 >>> 2) & 63];
            bytes[outIndex + 1] = encodeBytes[((b0 << 4) | (b1 >>> 4)) & 63];
            bytes[outIndex + 2] = encodeBytes[((b1 << 2) | (b2 >>> 6)) & 63];
            bytes[outIndex + 3] = encodeBytes[b2 & 63];
            inIndex += 3;
            outIndex += 4;
        }
        // One leftover byte gives two symbols and two padding values; the second symbol is the
        // byte's low 2 bits moved to the top of 6. Two leftover bytes give three symbols and one
        // padding value.
        if (remainder == 1) {
            int b0 = data[data.length - 1] & 255;
            bytes[bytes.length - 4] = encodeBytes[(b0 >>> 2) & 63];
            bytes[bytes.length - 3] = encodeBytes[(b0 << 4) & 63];
            bytes[bytes.length - 2] = (byte) 61;
            bytes[bytes.length - 1] = (byte) 61;
        } else if (remainder == 2) {
            int b0 = data[data.length - 2] & 255;
            int b1 = data[data.length - 1] & 255;
            bytes[bytes.length - 4] = encodeBytes[(b0 >>> 2) & 63];
            bytes[bytes.length - 3] = encodeBytes[((b0 << 4) | (b1 >>> 4)) & 63];
            bytes[bytes.length - 2] = encodeBytes[(b1 << 2) & 63];
            bytes[bytes.length - 1] = (byte) 61;
        }
        return bytes;
    }

    // When isUrlSafe is set, a CRLF is inserted after every 76 output characters.
    public static char[] encodeToChars(byte[] data, boolean isUrlSafe) {
        int len = data != null ? data.length : 0;
        if (len == 0) {
            return new char[0];
        }
        // len43 counts the bytes in full groups, and chunkLen is 4 per started group: 4 bytes give
        // len43 = 3 and chunkLen = 8.
        int len43 = (len / 3) * 3;
        int chunkLen = (((len - 1) / 3) + 1) << 2;
        // Adds two slots per break, one for each full 76 symbols that is not at the very end. 60
        // bytes give 80 symbols plus 2 = 82, and 57 bytes give 76 with no break.
        char[] out = new char[(chunkLen + (isUrlSafe ? ((chunkLen - 1) / 76) << 1 : 0))];
        int d = 0;
        int e = 0;
        int chunkCount = 0;
        while (d < len43) {
            // Packs three unsigned bytes into 24 bits, read below as four 6-bit indices from the
            // top.
            int bits = ((data[d] & 255) << 16) | ((data[d + 1] & 255) << 8) | (data[d + 2] & 255);
            d += 3;
            out[e] = encodeChars[(bits >>> 18) & 63];
            out[e + 1] = encodeChars[(bits >>> 12) & 63];
            out[e + 2] = encodeChars[(bits >>> 6) & 63];
            out[e + 3] = encodeChars[bits & 63];
            e += 4;
            if (isUrlSafe) {
                chunkCount++;
                // 19 groups of 4 make 76 symbols. The length guard skips the break when the output
                // ends right there, as with 57 bytes.
                if (chunkCount == 19 && e < out.length - 2) {
                    out[e] = '\r';
                    out[e + 1] = '\n';
                    e += 2;
                    chunkCount = 0;
                }
            }
        }
        int left = len - len43;
        if (left > 0) {
            // The first leftover byte is shifted by 10, so bits >> 12 yields its top 6 bits. A
            // second byte, shifted by 2, fills the next symbols. A lone 0xFF gives indices 63 and
            // 48, which is "/w==".
            int bits = ((data[len43] & 255) << 10) | (left == 2 ? (data[len - 1] & 255) << 2 : 0);
            out[out.length - 4] = encodeChars[bits >> 12];
            out[out.length - 3] = encodeChars[(bits >>> 6) & 63];
            out[out.length - 2] = left == 2 ? encodeChars[bits & 63] : '=';
            out[out.length - 1] = '=';
        }
        return out;
    }

    public static String encodeToString(byte[] data, boolean isUrlSafe) {
        return new String(encodeToChars(data, isUrlSafe));
    }
}
