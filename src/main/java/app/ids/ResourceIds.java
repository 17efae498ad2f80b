/*
 * Holds two consecutive integer id constants for use elsewhere.
 */
package app.ids;

/**
 * Resource id constants.
 */
public final class ResourceIds {

    public static final int firstId = 0x7f060045;

    public static final int secondId = 0x7f060046;
}
