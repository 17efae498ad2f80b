/*
 * Static string helpers for joining lists, URL handling, file-size and duration formatting,
 * masking secrets in log text, and simple format checks. The methods share no state. Several reuse
 * isBlank, getScheme or formatBytes, and joinObjects, formatFileSize, isHttpUrl and maskUrlSecrets
 * are thin layers over other methods here. Null handling differs per method: some return null or
 * an empty value for null input, and others require a non-null argument.
 */
package com.gallavio.util;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Puts the separator only between elements: ["a", "b", "c"] with ", " gives "a, b, c". An
     * empty list gives "", and a one-element list gives that element alone.
     */
    public static String join(List<String> list, String seperator) {
        if (list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(list.get(0));
        for (String param : list.subList(1, list.size())) {
            sb.append(seperator).append(param);
        }
        return sb.toString();

    }

    /**
     * Scans from the end and stops at the first hit, so the result is the last index of chr; null
     * or no match gives -1.
     */
    public static int lastIndexOfChar(String s, char chr) {
        if (s == null) {
            return -1;
        }
        int length = s.length();
        int result = -1;
        for (int i = length - 1; i >= 0; i--) {
            if (s.charAt(i) == chr) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Removes the last extension from a string i.e. everything after the last ".". If
     * the string does not contain any "." then it is returned unchanged.
     * @param fileName the file name
     * @return the string without the last extension or null if it is null
     */
    public static String stripLastExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the text after the final dot is removed: "a.tar.gz" gives "a.tar" and ".bashrc"
        // gives an empty string.
        int pos = fileName.lastIndexOf('.');
        return pos!= -1? fileName.substring(0, pos): fileName;
    }

    public static String stripScheme(String url) {
        String s = url;
        if (s.indexOf("://") != -1) {
            s = s.substring(s.indexOf("://") + 3);
        }
        return s;
    }

    /**
     * Walks the matches left to right, copying the text between them plus the replacement. For
     * original "aXbX", toReplace "X" and with "-": the match at 1 appends "a-", the match at 3
     * appends "b-", and start becomes 4. Nothing is left to copy, so the result is "a-b-".
     */
    public static String replaceAllOccurrences(String original, String toReplace, String with) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        int position = original.indexOf(toReplace);
        while (position != -1) {
            result.append(original.substring(start, position));
            result.append(with);
            start = position + toReplace.length();
            // A match that ends at the last character stops the search instead of calling indexOf
            // from the string's end.
            position = position + toReplace.length() < original.length()? original.indexOf(toReplace, position + toReplace.length()): -1;
        }
        start = start < original.length()?start: original.length();
        // Copies whatever text remains after the last match.
        if (start < original.length()) {
            result.append(original.substring(start));
        }
        return result.toString();
    }

    public static SpannableStringBuilder applySpan(String original, String searchedPart, StyleSpan span) {
        SpannableStringBuilder result = new SpannableStringBuilder(original);
        // Only the first occurrence is styled. SPAN_INCLUSIVE_INCLUSIVE makes text later inserted
        // at either edge of the range join the span.
        int position = original.indexOf(searchedPart);
        result.setSpan(span, position, position + searchedPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    /**
     * Returns null, not "", for a null or empty collection. The comma is added only once the
     * builder is non-empty, so leading empty strings add no comma: ["", "b"] gives "b".
     */
    public static String joinWithComma(Collection<String> collection) {
        if (collection== null || collection.isEmpty())  {
            return null;
        }

        StringBuilder result = new StringBuilder();

        for (String string : collection) {
            if (result.length() > 0)
                result.append(",");
            result.append(string);
        }
        return result.toString();
    }

    /**
     * Unlike joinWithComma, a null or empty list gives "". Each element's toString() is joined
     * with commas.
     */
    public static String joinObjects(List objects) {
        if (objects == null || objects.isEmpty()) {
            return "";
        }
        Collection<String> strings = new ArrayList<String>();

        for(Object obj : objects) {
            strings.add(obj.toString());
        }

        return joinWithComma(strings);
    }

    /**
     * Splits on commas without trimming, so "1, 2" yields [1] because " 2" fails to parse. Each
     * failing part is reported through Logger and skipped rather than aborting the parse. A blank
     * input gives an empty list.
     */
    public static List<Integer> parseIntegerList(String string) {
        List<Integer> result = new ArrayList<Integer>();
        if (StringUtil.isBlank(string)) return result;

        String[] numbers = string.split(",");
         for (String number : numbers) {
             try {
                 result.add(Integer.parseInt(number));
             } catch (Exception parseException) {
                 Logger.errorWith("StringUtil", "unable to parse string " + number + " into integer");
             }
        }
        return result;
    }

    /**
     * Produces "Bundle { k1=v1; k2=v2; }" in keySet order, "<empty>" for an empty bundle and null
     * for null.
     */
    public static String bundleToString(Bundle  b) {
        if (b == null) return null;
        if (b.isEmpty()) return "<empty>";
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle {");
        for (String key : b.keySet()) {
            sb.append(" ")
            .append(key)
            .append("=")
            .append(b.get(key))
            .append(";");
        }
        sb.append(" }");
        return sb.toString();
    }

    public static boolean equal(String lhs, String rhs) {
        return Objects.equals(lhs, rhs);
    }

    /**
     * Two nulls count as equal and one null as unequal. Otherwise sizes must match and elements
     * are compared in order with equals().
     */
    public static boolean vectorsEqual(Vector vector1, Vector vector2) {
        if (vector1 == null || vector2 == null) {
            return vector2 == vector1;
        }
        if (vector1.size() != vector2.size()) {
            return false;
        }
        for (int i = 0; i < vector1.size(); i++) {
            if (!vector1.get(i).equals(vector2.get(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Lowercases the whole string, then uppercases the first letter after whitespace, '.' or an
     * apostrophe. Non-letters before a letter neither start nor end a word: "o'NEIL mc.donald"
     * gives "O'Neil Mc.Donald", and "3rd" gives "3Rd".
     */
    public static String capitalizeWords(String source) {
        if (isBlank(source)) {
            return source;
        }

        source = source.toLowerCase();
        char[] data = source.toCharArray();
        boolean isWord = false;
        for (int i = 0; i < data.length; i++) {
            if (!isWord) {
                if (Character.isLetter(data[i])) {
                    data[i] = Character.toUpperCase(data[i]);
                    isWord = true;
                }
            }
            else {
                char c = data[i];
                if (Character.isWhitespace(c) || c == '.' || c == '\'') {
                    isWord = false;
                }
            }
        }
        return String.valueOf(data);
    }

    /**
     * If either part is blank, only suffix is returned, and it may itself be blank or null: ("a",
     * "") gives "" and ("", "x") gives "x".
     */
    public static String concatNonEmpty(String prefix, String suffix) {
        return isBlank(prefix) || isBlank(suffix)? suffix: prefix + suffix;
    }

    /**
     * Keeps ASCII letters and digits and turns a space into '+'. Every other char becomes '%' plus
     * the lowercase hex of its UTF-16 value, so '-' gives "%2d". Chars above 0xFF produce more
     * than two hex digits.
     */
    public static String urlEncode(String stringToEncode) {
        if (stringToEncode != null) {
            StringBuilder sbuf = new StringBuilder();
            try {
                int c, i;
                for (i = 0; i < stringToEncode.length(); i++) {
                    c = stringToEncode.charAt(i);
                    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
                            || (c >= 'a' && c <= 'z')) {
                        sbuf.append((char)c);
                    }
                    else if (c == ' ') {
                        sbuf.append("+");
                    }
                    else {
                        sbuf.append("%");
                        // Values up to 0x0F get a leading zero so the escape has two digits: '\n'
                        // gives "%0a".
                        if (c <= 0x0F) sbuf.append("0");
                        sbuf.append(Integer.toHexString(c));
                    }
                }
            } catch(Exception e) {
                Logger.errorWithCause("StringUtil", "Cannot encode URL: " + stringToEncode, e);
            }
            return sbuf.toString();
        } else {
            return null;
        }
    }

    public static String getOrigin(String url) {
        int offset = 0;
        if (url.startsWith("https://")) {
            offset = 8;
        } else if (url.startsWith("http://")) {
            offset = 7;
        }
        int slashPos = url.substring(offset).indexOf('/');
        if (slashPos >= 0) {
            return url.substring(0, slashPos + offset);
        } else {
            return url;
        }
    }

    /**
     * Extract hostname from url
     *
     * @param scheme  is 'http' or 'https'
     * @param urlText is url
     * @return hostname from url
     */
    public static String extractHost(final String urlText, final String scheme) {
        String host = urlText;
        final String prefix = scheme + "://";

        if (urlText.startsWith(prefix)) {
            host = urlText.substring(prefix.length());
        }

        int pos = host.indexOf(':');
        if (pos >= 0) {
            host = host.substring(0, pos);
        }

        pos = host.indexOf('/');
        if (pos >= 0) {
            host = host.substring(0, pos);
        }

        pos = host.indexOf('?');
        if (pos >= 0) {
            host = host.substring(0, pos);
        }
        return host;
    }
    
    /**
     * Returns null when there is no dot or the dot is the last char: "a.txt" gives "txt", "a."
     * gives null, and ".gitignore" gives "gitignore".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int lastDotPosition = fileName.lastIndexOf(".");
        return lastDotPosition + 1 < fileName.length() && lastDotPosition > -1 ? fileName.substring(lastDotPosition + 1) : null;
    }

    public static String formatFileSize(long fileSize, String stringSingleByte, String stringMb, String stringGb) {
        return formatSizeWithUnit(fileSize, stringSingleByte, stringMb, stringGb);
    }

    public static String formatSizeWithUnit(long fileSize, String bytes, String megabytes, String gigabytes) {
        long bytesInGigabytes = 1024L * 1024L * 1024L;
        long bytesInMegabytes = 1024L * 1024L;
        // Integer division runs before the conversion to double, so this holds whole mebibytes.
        double formattedSize = fileSize / bytesInMegabytes;
        // Picks the unit label: at least 1 GiB uses gigabytes, at least 1 MiB uses megabytes, and
        // otherwise the caller's bytes label is kept. The number comes from formatBytes, which
        // scales on its own: 1,572,864 bytes gives "1.5" plus the megabytes label. A blank label
        // leaves the bare number.
        if (fileSize / bytesInGigabytes >= 1) {
            bytes = gigabytes;
        } else if (formattedSize >= 1) {
            bytes = megabytes;
        }

        String formattedString = formatBytes(fileSize);

        if (!isBlank(bytes)) {
            return formattedString + " " + bytes;
        } else {
            return formattedString;
        }
    }

    public static String getScheme(String url) {
        if (isBlank(url)) {
            return null;
        }
        int pos = url.indexOf("://");
        if (pos > 0) {
            return url.substring(0,pos);
        } else {
            return null;
        }
    }

    /**
     * Returns a string resource key by binary thresholds: below 1024 bytes, below 1 MiB, below 1
     * GiB, else gigabytes. 2048 gives the kilobytes key.
     */
    public static String getFileSizeUnitKey(long fileSize) {
        if (fileSize / 1024d < 1) {
            return "open_item_file_size_value_in_bytes";
        } else if (fileSize / (1024d * 1024) < 1) {
            return "open_item_file_size_value_in_kilobytes";
        } else if (fileSize / (1024d * 1024 * 1024 ) < 1) {
            return "open_item_file_size_value_in_megabytes";
        } else {
            return "open_item_file_size_value_in_gigabytes";
        }
    }

    /**
     * @param durationMillis an amount of milliseconds
     * @return a string in the format (h:m:s) from a duration represented in milliseconds
     */
    public static String formatDuration(long durationMillis) {
        // Hours are not wrapped at 24, and the hour field appears only when nonzero: 3,725,000 ms
        // gives "01:02:05" and 65,000 ms gives "01:05".
        long seconds = (durationMillis / 1000) % 60;
        long minutes = (durationMillis / (1000 * 60)) % 60;
        long hours = (durationMillis / (1000 * 60 * 60));

        StringBuilder formattedDuration = new StringBuilder();
        if (hours > 0) {
            if (hours < 10) {
                formattedDuration.append("0");
            }
            formattedDuration.append(hours).append(":");
        }
        if (minutes < 10) {
            formattedDuration.append("0");
        }
        formattedDuration.append(minutes).append(":");

        if (seconds < 10) {
            formattedDuration.append("0");
        }
        formattedDuration.append(seconds);

        return formattedDuration.toString();
    }

    public static String formatBytes(long fileSize) {
        double result = fileSize;
        double gigaBytes = (double)fileSize / (1024 * 1024 * 1024);
        double megaBytes = (double)fileSize / (1024 * 1024);
        double kiloBytes = (double)fileSize / 1024;
        // Chooses the largest of bytes, KiB, MiB or GiB whose value is at least 1, then rounds to
        // one decimal with Math.rint. The pattern "0.#" drops a trailing zero: 1536 gives "1.5",
        // 2048 gives "2" and 500 gives "500". The decimal separator follows the default locale.
        result = kiloBytes < 1 ? result : (megaBytes < 1 ? kiloBytes : (gigaBytes < 1 ? megaBytes : gigaBytes));
        result = Math.rint(result*10)/10;
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        return decimalFormat.format(result);
    }

    /**
     * Parse query parameters to map
     * Doesn't support multiple params with same name
     * @param urlString url with query parameters
     * @return Map with parameters
     */
    @NonNull
    public static Map<String, String> parseQueryParams(String urlString) {
        try {
            Map<String, String> map = new HashMap<>();
            String query = urlString;
            // Only the text between the first '?' and any second '?' is parsed; without a '?' the
            // map is empty.
            String[] splitString = urlString.split("\\?");
            if (splitString.length > 1) {
                query = splitString[1];
                for (String param : query.split("&")) {
                    // A pair like "x=1=2" keeps "1", and a key without '=' maps to "". URLDecoder
                    // also turns '+' into a space.
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }
                    // replaces duplicates
                    map.put(key, value);
                }
            }
            return map;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected; wrapping
            // it keeps the method free of checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Lines containing VCARD, VCALENDAR or VERSION are kept, as are lines without ':'. Any other
     * line keeps the part before its first ':' and gets a fixed mask as its value:
     * "TEL;TYPE=cell:+123" becomes "TEL;TYPE=cell:xxxxxxxxx". Every output line ends with "\n",
     * even if the input's last line did not.
     */
    public static String maskVCard(String contactData) {
        StringBuilder sb = new StringBuilder();

        String[] lines = contactData.split("\n");

        for (String line: lines) {
            if (line.contains("VCARD") || line.contains("VCALENDAR") || line.contains("VERSION")) {
                sb.append(line)
                        .append("\n");
            } else {
                int firstColumn = line.indexOf(":");
                if (firstColumn != -1) {
                    sb.append(line.substring(0, firstColumn));
                    sb.append(":");
                    sb.append("xxxxxxxxx\n");
                } else {
                    sb.append(line)
                            .append("\n");
                }
            }
        }

        return sb.toString();
    }

    public static String maskCred(String soapMessage) {
        StringBuilder sb = new StringBuilder();

        boolean securityFound = false;
        // Uses the first <Cred> and first </Cred>, and inside them the first <Data> and </Data>.
        // "a<Cred><U>u</U><Data>s</Data></Cred>b" becomes
        // "a<Cred><U>u</U><Data>xxxxxxxxx</Data></Cred>b".
        int startTagPosition = soapMessage.indexOf("<Cred>");
        if(startTagPosition != -1) {
            sb.append(soapMessage.substring(0, startTagPosition));
            int endTagPosition = soapMessage.indexOf("</Cred>");
            if(endTagPosition != -1) {
                String securityXml = soapMessage.substring(startTagPosition, endTagPosition);
                startTagPosition = securityXml.indexOf("<Data>");
                if(startTagPosition != -1) {
                    sb.append(securityXml.substring(0, startTagPosition));
                    int dataEndPosition = securityXml.indexOf("</Data>");
                    if(dataEndPosition != -1) {
                        sb.append("<Data>xxxxxxxxx");
                        String remainingXml = securityXml.substring(dataEndPosition);
                        sb.append(remainingXml);
                        remainingXml = soapMessage.substring(endTagPosition);
                        sb.append(remainingXml);
                        securityFound = true;
                    }
                }
            }
        }

        // If any of the four tags is missing, the partly built text is dropped and the message is
        // returned unchanged.
        if(securityFound) {
            return sb.toString();
        } else {
            return soapMessage;
        }
    }

    private static String maskParam(String urlString, String paramName) {
        StringBuilder sb = new StringBuilder();
        // Matches only the first parameter written as "&name=", so a parameter directly after '?'
        // is not found.
        int startTagPosition = urlString.indexOf("&" + paramName + "=");
        if(startTagPosition != -1) {
            sb.append(urlString.substring(0, startTagPosition));
            sb.append("&").append(paramName).append("=").append("xxxx");
            // Moves past the matched '&' so the search finds the next parameter:
            // "u?a=1&password=p&b=2" becomes "u?a=1&password=xxxx&b=2". If no '&' follows, nothing
            // after the mask is kept.
            startTagPosition++;
            startTagPosition = urlString.indexOf("&", startTagPosition);
            if(startTagPosition != -1) {
                String remainingString = urlString.substring(startTagPosition);
                sb.append(remainingString);
            }
        } else {
            sb.append(urlString);
        }

        return sb.toString();
    }

    /**
     * Masks each listed parameter in turn, each call working on the previous result. A match needs
     * '&' right before the name, so "key" does not match inside "&validationkey=". Any exception
     * replaces the whole URL with a fixed notice.
     */
    public static String maskUrlSecrets(String urlString) {
        try {
            urlString = StringUtil.maskParam(urlString, "login");
            urlString = StringUtil.maskParam(urlString, "password");
            urlString = StringUtil.maskParam(urlString, "oldpassword");
            urlString = StringUtil.maskParam(urlString, "validationkey");
            // AWS signature
            urlString = StringUtil.maskParam(urlString, "AWSAccessKeyId");
            urlString = StringUtil.maskParam(urlString, "Signature");
            urlString = StringUtil.maskParam(urlString, "key");
            return urlString;
        } catch (Exception e) {
            return "url obscured with error";
        }
    }

    public static String hideUrl(String urlString) {
        return urlString.replaceAll(">http[^<]*<", "> hidden url <");
    }

    /**
     * Also true for strings with no letters, such as "123".
     */
    public static boolean isLowerCase(String str) {
        return str.equals(str.toLowerCase());
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * trim() removes all chars up to U+0020, so whitespace-only text counts as blank. Unlike with
     * isNullOrEmpty, " " is blank but not empty.
     */
    public static boolean isBlank(String str) {
        return null == str || str.trim().equals("");
    }

    public static boolean isEmail(String email) {

        // Must match the whole string: 1 to 256 local chars from letters, digits and + . _ % -,
        // then '@', then a domain label starting with a letter or digit, then at least one
        // ".label" part. "a@b" fails for lack of a dot part.
        String emailPattern = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        // An optional leading '+', then 8 to 20 digits, each with at most one '(', ')', whitespace
        // or '-' before and after it. "+1 (555) 123-4567" has 11 digits and matches.
        Pattern phoneDetectionRegexp = Pattern.compile("^\\+?([\\(\\)\\s-]?\\d[\\(\\)\\s-]?){8,20}");

        Matcher regexpMatcher = phoneDetectionRegexp.matcher(phoneNumber);

        // check if we have only phone number according to regexp pattern
        return regexpMatcher.matches();
    }

    public static boolean isHttpUrl(String url) {
        if (isBlank(url)) {
            return false;
        }
        String scheme = getScheme(url);
        if(scheme == null) {
            return false;
        }
        return scheme.equals("http") || scheme.equals("https");
    }
}
