package app.dialog;

/**
 * Obtained through PlatformEnvironment, which creates one instance on first use.
 */
public interface PlatformInfo {
    String getOsName();
    String getBuildId();
    String getModelName();
    String getVendor();
}
