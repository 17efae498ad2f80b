/*
 * Holds one public, mutable static label string that any class can read or reassign.
 */
package app.network;

public class ClientConstants {
    public static String labId = "LAB-1013";
}
