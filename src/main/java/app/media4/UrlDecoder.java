/*
 * Decodes URL form encoding: each '+' becomes a space, and each run of %XX escapes becomes bytes
 * and then text. Input with neither character is returned as the same String object, and
 * everything before the first escape is copied as is. Malformed escapes end in
 * IllegalArgumentException.
 */
package app.media4;

public final class UrlDecoder {
    public static String decode(String encoded) {
        int indexOfPlus = encoded.indexOf('+');
        int indexOfPercent = encoded.indexOf('%');
        int startEscape;
        if (indexOfPlus < 0) {
            if (indexOfPercent < 0) {
                return encoded;
            }

            startEscape = indexOfPercent;
        } else {
            // Decoding starts at whichever special character comes first; for "ab+c%20d" that is
            // index 2, the '+'.
            startEscape = indexOfPercent < 0 ? indexOfPlus : Math.min(indexOfPercent, indexOfPlus);
        }

        int encodedLength = encoded.length();
        StringBuilder sb = new StringBuilder(encodedLength);
        sb.append(encoded.substring(0, startEscape));

        byte[] buffer = null;
        int i = startEscape;
        while (i < encodedLength) {
            char ch = encoded.charAt(i);
            switch (ch) {
                case '+':
                    sb.append(' ');
                    i++;
                    break;
                case '%':
                    try {
                        if (buffer == null)
                            buffer = new byte[(encodedLength - i) / 3];
                        int count = 0;
                        // Consecutive escapes are gathered into one byte run, so a character
                        // encoded over several escapes decodes as a whole. i + 2 < length requires
                        // both hex digits to be present.
                        while (i + 2 < encodedLength && ch == '%') {
                            buffer[count++] = (byte) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < encodedLength) ch = encoded.charAt(i);
                        }
                        // Reached when a '%' has fewer than two characters after it, as in "a%4".
                        if (i < encodedLength && ch == '%')
                            throw new IllegalArgumentException("URL.decode(): Incomplete trailing escape (%) pattern in " + encoded);
                        // new String(byte[], int, int) uses the platform default charset, so
                        // "%C3%A9" becomes "é" only where that charset is UTF-8.
                        sb.append(new String(buffer, 0, count));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern in " + encoded + " - " + e.getMessage());
                    }
                    break;
                default:
                    sb.append(ch);
                    i++;
                    break;
            }
        }

        return sb.toString();
    }
}
