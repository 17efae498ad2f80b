/*
 * Two int constants with adjacent values, each inlined at compile time wherever it is used.
 */
package app.ui2;

public final class StyleIds {
    public static final int styleId1 = 2132084267;

    public static final int styleId2 = 2132084268;
}
