/*
 * Platform-specific values: cache path, file provider authority, database name and vendor.
 */
package app.dialog;

public interface PlatformInfo {
    String getCachePath();
    String getFileProviderAuthority();
    String getDbName();
    String getVendor();
}
