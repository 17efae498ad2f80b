/*
 * Four int constants with consecutive values, each inlined at compile time wherever it is used.
 */
package app.ui2;

public final class LayoutIds {
    public static final int layoutId1 = 2131558513;

    public static final int layoutId2 = 2131558514;

    public static final int layoutId3 = 2131558515;

    public static final int layoutId4 = 2131558516;
}
