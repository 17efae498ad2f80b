/*
 * Holds one int constant, drawableId, which is inlined at compile time wherever it is used.
 */
package app.ui2;

public final class DrawableIds {
    public static final int drawableId = 2131230989;
}
