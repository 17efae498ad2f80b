package com.gallavio.util;

/**
 * A SAPI version such as "29.0.0.10": dot-separated numbers compared one by one, a missing part
 * counting as 0.
 */
public final class SapiVersion implements Comparable<SapiVersion> {

    private final int[] parts;

    private SapiVersion(int[] parts) {
        this.parts = parts;
    }

    /** Parses a dotted version; a part that is not a number throws NumberFormatException. */
    public static SapiVersion parse(String version) {
        String[] tokens = version.trim().split("\\.");
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i]);
        }
        return new SapiVersion(parts);
    }

    @Override
    public int compareTo(SapiVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
