/*
 * Wraps a RealTimesTransition constant, possibly null, for Java serialization as a version int
 * followed by the constant's name or a null string. writeValue gets the name from
 * getTransitionName; readValue keeps null as null and otherwise resolves the name with
 * parseTransition.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class RealTimesTransitionProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * May be null; both directions preserve null rather than mapping it to PASS_THROUGH.
     */
    private RealTimesTransition mValue;

    public RealTimesTransitionProxy(RealTimesTransition value) {
        mValue = value;
    }

    public RealTimesTransition getValue() { return mValue; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt(); /* version number */
        readValue(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeValue(out);
    }

    /**
     * Exact, case-sensitive match on constant names. PASS_THROUGH has no branch and serves as the
     * fallback, so "PASS_THROUGH" and an unknown name such as "FADE" both give PASS_THROUGH. The
     * early checks call str.equals, so str must be non-null; readValue screens out null.
     */
    static RealTimesTransition parseTransition(String str) {
        if (str.equals("ALPHA_FADE_IN")) {
            return RealTimesTransition.ALPHA_FADE_IN;
        }
        if (str.equals("ALPHA_FADE_OUT")) {
            return RealTimesTransition.ALPHA_FADE_OUT;
        }
        if (str.equals("CUT")) {
            return RealTimesTransition.CUT;
        }
        if (str.equals("BLEND")) {
            return RealTimesTransition.BLEND;
        }
        if (str.equals("SWIPE")) {
            return RealTimesTransition.SWIPE;
        }
        if (str.equals("BAR_SWIPE")) {
            return RealTimesTransition.BAR_SWIPE;
        }
        if (str.equals("SQUARES")) {
            return RealTimesTransition.SQUARES;
        }
        if (str.equals("FLASH")) {
            return RealTimesTransition.FLASH;
        }
        if (str.equals("ACTION")) {
            return RealTimesTransition.ACTION;
        }
        if ("HEARTS".equals(str)) {
            return RealTimesTransition.HEARTS;
        }
        if ("PARTY".equals(str)) {
            return RealTimesTransition.PARTY;
        }
        if ("BIRTHDAY".equals(str)) {
            return RealTimesTransition.BIRTHDAY;
        }
        if ("MEMORIES".equals(str)) {
            return RealTimesTransition.MEMORIES;
        }
        if ("COMIC".equals(str)) {
            return RealTimesTransition.COMIC;
        }
        return RealTimesTransition.PASS_THROUGH;
    }

    public String getTransitionName() {
        if (mValue == null) {
            return null;
        }
        // The enum does not override toString, so this returns the constant name, such as
        // "BAR_SWIPE", which parseTransition maps back to BAR_SWIPE.
        return mValue.toString();
    }

    private void readValue(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String s = SerializationUtils.readNullableString(in);
        mValue = s == null ? null : parseTransition(s);
    }

    private void writeValue(final ObjectOutputStream out) throws IOException {
        final String s = getTransitionName();
        SerializationUtils.writeNullableString(out, s);
    }

    /**
     * Declaration order does not matter to the stream, which stores names. A new constant reads
     * back as PASS_THROUGH until parseTransition has a branch for it.
     */
    public enum RealTimesTransition {
        ALPHA_FADE_IN,
        ALPHA_FADE_OUT,
        PASS_THROUGH,
        CUT,
        BLEND,
        BIRTHDAY,
        MEMORIES,
        COMIC,
        SWIPE,
        BAR_SWIPE,
        SQUARES,
        FLASH,
        ACTION,
        HEARTS,
        PARTY
    }
}
