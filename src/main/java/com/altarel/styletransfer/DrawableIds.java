/*
 * Holds one integer constant, set once in a static initializer.
 */
package com.altarel.styletransfer;

public final class DrawableIds {

    public static final int styleIconRes;

    static {
        styleIconRes = 2131231840;
    }
}
