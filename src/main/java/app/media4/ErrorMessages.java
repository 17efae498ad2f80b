/*
 * Holds a static table from integer error codes to fixed English messages, filled once in the
 * static initializer, plus a set of allowed keys.
 */
package app.media4;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ErrorMessages {

    public static SparseArray<String> errorMessages = null;

    /**
     * Built from an empty array, so it starts with no entries.
     */
    public static final Set<String> allowedKeys = new HashSet<String>(Arrays.asList(new String[0]));

    static {
        // Code 1 has no entry, so errorMessages.get(1) returns null.
        errorMessages = new SparseArray<String>();
        errorMessages.put(0, "RealTimes player cancelled");
        errorMessages.put(2, "Uri format not recognized");
        errorMessages.put(3, "SDK version not supported");
        errorMessages.put(4, "Invalid or unsupported API key");
        errorMessages.put(5, "Invalid parameters passed from the SDK");
        errorMessages.put(6, "Expecting client credentials (e.g.: For cloud access)");
        errorMessages.put(7, "Expecting Story to be played in RealTimes Player");
        errorMessages.put(8, "Error while returning from RealTimes Player");
        errorMessages.put(9, "Error missing required permissions");
    }
}
