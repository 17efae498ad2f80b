package com.gallavio.util;

import java.io.ByteArrayOutputStream;

/**
 * This utility class converts a quoted-printable string into printable form
 */
public class QuotedPrintable {

    private static byte tab=9;
    private static byte lineFeed = 10;
    private static byte carriageReturn = 13;
    private static final boolean[] safeChars;
 
    static {
        // Lookup table for encode: bytes 33-60 and 62-126 pass through as they are, and '=' (61)
        // is left out because it starts an escape. Tab and space are added below; every other
        // byte, including CR, LF and 127-255, becomes "=XX".
        safeChars = new boolean[256];
        for (int i = 33;  i <= 60;  i++) {
            safeChars[i] = true;
        }
        for (int i = 62;  i <= 126;  i++) {
            safeChars[i] = true;
        }
        safeChars[tab] = true;
        safeChars[32] = true;
    }

    /**
     * decode the byte array from quoted-printable. The result is stored into
     * the same byte array
     * @param b the byte array containing the encoded string
     * @return the number of bytes decoded, i.e. the number of valid bytes
     *         in the source byte array.
     */
    public static int decode(byte[] b) {

        int len = b.length;
        int index = 0;

        for (int i=0; i<len; ++i) {
            // '=' is an escape only when two more bytes follow it. "=CRLF" is a soft break and
            // produces nothing, and "=XX" produces one byte. Either way three input bytes are
            // consumed: the i++ here, the one below and the loop's own.
            if ((b[i] == '=' ) && ((len - i) > 2) &&
                ((b[i+1] == carriageReturn && b[i+2] == lineFeed) ||
                 (isHexDigit(b[i+1]) && isHexDigit(b[i+2])))) {
                // Soft Break or Hex Format
                if (b[i+1] == carriageReturn) {
                  i++;
                }
                else {
                  // Decoding in place works because index never passes i; output is always at most
                  // as long as the input read so far.
                  b[index++] = (byte)
                    (hexValue(b[i+1])*16 + hexValue(b[i+2]));
                  i++;
                }
                i++;
            }
            else {
              // If it's an "=" char followed by two more bytes, then there's an invalid sequence
              if (b[i] == '=' && (len - i) > 2) {
                // The '=' of a bad sequence is not dropped here. It falls through and is kept as a
                // literal byte, and the two bytes after it are then handled normally.
                AppLogger.error("decode: Invalid sequence = " + b[i +1] + b[i+2]);
              }
              // Valid data: keep only:
              // - tabs, line feeds, carriage returns
              // - printable characters
              if( ((b[i] >= 32) && (b[i] <= 127) ) ||
                   (b[i] == tab) ||
                   (b[i] == carriageReturn) ||
                   (b[i] == lineFeed) ){

                // Only ASCII 32-127, tab, CR and LF are kept. Bytes 0x80-0xFF are negative as Java
                // bytes, so they fail the range test and are dropped.
                b[index++] = b[i];
              }
            }
        }

        // Bytes from index onward still hold leftover input, so callers must read only the first
        // index bytes.
        return index;
    }

    /**
     * Encode the input array into a Quoted printable encoded byte array.
     * @param content the content to be encoded
     * @return The quoted printable encoded byte array, null if the input array
     *         is null;
     */
    public static final byte[] encode(byte[] content) {
        if (content == null) {
            return null;
        }

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        for(int i = 0, len = content.length; i < len; i++) {
            int c = content[i];
            // Java bytes are signed, so this maps -128..-1 to 128..255 for the table lookup. For
            // example, -61 becomes 195 and is written as "=C3".
            if (c < 0) {
               c+=256;
            }
            if (safeChars[c]) {
                bOut.write(c);
            } else {
                bOut.write('=');

                // we write each 8-bit character as two hex digits
                String hex = Integer.toHexString(c);
                // toHexString gives a single digit below 16, so the digit is padded. For example,
                // LF (10) gives "a", which is written as "=0A".
                if (hex.length() < 2) {
                    hex = '0' + hex;
                }

                byte[] hexBuffer = hex.toUpperCase().getBytes();
                for (byte element : hexBuffer) {
                    bOut.write(element);
                }
            }
        }
        return bOut.toByteArray();
    }

    /**
     * Get the decimal value of an hex ascii character
     * @param b the ascii hex digit
     * @return the value as byte
     */
    private static byte hexValue(byte b) {
        return (byte) Character.digit((char) b, 16);
    }

    /**
     *check if an ascii character is a valid hex digit
     *@param b
     *@return true if the character is a valid hex digit, false otherwise
     */
    private static boolean isHexDigit(byte b) {
        // Only uppercase hex is accepted, so "=3d" is not decoded and stays as three literal
        // bytes. encode always writes uppercase.
        return ((b>='0' && b<='9') ||
                (b>='A' && b<='F'));
    }

} // end of QuotedPrintable class
