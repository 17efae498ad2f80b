/*
 * Holds two integer constants, each set once in a static initializer.
 */
package com.altarel.styletransfer;

public final class LayoutIds {

    public static final int mainLayoutRes;
    public static final int sliderLayoutRes;

    static {
        mainLayoutRes = 2131558583;
        sliderLayoutRes = 2131558841;
    }
}
