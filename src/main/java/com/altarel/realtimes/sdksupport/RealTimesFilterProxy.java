/*
 * Wraps a RealTimesFilter constant, possibly null, for Java serialization as a version int
 * followed by the constant's name or a null string. writeValue gets the name from getFilterName;
 * readValue keeps null as null and otherwise resolves the name with parseFilter.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class RealTimesFilterProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * May be null; both directions preserve null instead of turning it into ORIGINAL.
     */
    private RealTimesFilter mValue;

    public RealTimesFilterProxy(RealTimesFilter value) {
        mValue = value;
    }

    public RealTimesFilter getValue() { return mValue; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt(); /* version number */
        readValue(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeValue(out);
    }

    /**
     * Exact, case-sensitive comparison with the constant names. ORIGINAL has no branch and is the
     * fallback, so "ORIGINAL" and an unknown name such as "sepia" both give ORIGINAL. str must be
     * non-null because str.equals is called on it; readValue checks this first.
     */
    static RealTimesFilter parseFilter(String str) {
        if (str.equals("AVANTGARDE")) {
            return RealTimesFilter.AVANTGARDE;
        }
        if (str.equals("AZURE")) {
            return RealTimesFilter.AZURE;
        }
        if (str.equals("BLACK_AND_WHITE")) {
            return RealTimesFilter.BLACK_AND_WHITE;
        }
        if (str.equals("NIGHT_FALL")) {
            return RealTimesFilter.NIGHT_FALL;
        }
        if (str.equals("POSTER")) {
            return RealTimesFilter.POSTER;
        }
        if (str.equals("SEPIA")) {
            return RealTimesFilter.SEPIA;
        }
        if (str.equals("SURREAL")) {
            return RealTimesFilter.SURREAL;
        }
        if (str.equals("VIBRANT")) {
            return RealTimesFilter.VIBRANT;
        }
        if (str.equals("LIVELY")) {
            return RealTimesFilter.LIVELY;
        }
        if (str.equals("LIVELY_WARM")) {
            return RealTimesFilter.LIVELY_WARM;
        }
        if (str.equals("LIVELY_FRESH")) {
            return RealTimesFilter.LIVELY_FRESH;
        }
        if (str.equals("NOIR")) {
            return RealTimesFilter.NOIR;
        }
        if (str.equals("NOSTALGIA")) {
            return RealTimesFilter.NOSTALGIA;
        }
        if (str.equals("INSTANT")) {
            return RealTimesFilter.INSTANT;
        }
        return RealTimesFilter.ORIGINAL;
    }

    public String getFilterName() {
        if (mValue == null) {
            return null;
        }
        // RealTimesFilter does not override toString, so this is the constant name, such as
        // "LIVELY_WARM", which parseFilter maps back to the same constant.
        return mValue.toString();
    }

    private void readValue(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String s = SerializationUtils.readNullableString(in);
        mValue = (s == null) ? null : parseFilter(s);
    }

    private void writeValue(final ObjectOutputStream out) throws IOException {
        final String s = getFilterName();
        SerializationUtils.writeNullableString(out, s);
    }

    /**
     * A constant added here is written under its name with no further change, but it reads back as
     * ORIGINAL until parseFilter has a branch for it.
     */
    public enum RealTimesFilter {
        ORIGINAL,
        SEPIA,
        SURREAL,
        BLACK_AND_WHITE,
        NIGHT_FALL,
        VIBRANT,
        POSTER,
        AVANTGARDE,
        AZURE,
        LIVELY,
        LIVELY_WARM,
        LIVELY_FRESH,
        NOIR,
        NOSTALGIA,
        INSTANT
    }
}
