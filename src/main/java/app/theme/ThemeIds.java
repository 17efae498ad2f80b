/*
 * Holds one int constant, themeId, which is inlined at compile time wherever it is used.
 */
package app.theme;

public final class ThemeIds {
    public static final int themeId = 2132017402;
}
