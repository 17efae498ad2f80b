/*
 * Covers the monitor, view log level, bandwidth saver, roaming and lock-screen background
 * settings. It also applies, saves, refreshes and resets settings, and creates a ConfigurableState
 * from an enabled flag.
 */
package app.display;

/**
 *
 * Controller class for the settings state
 * Load and perform settings-related operations
 *
 */
public interface SettingsController {

    boolean getIsMonitorEnabled();
    void setMonitorEnabled(boolean enabled);
    void showMonitor();

    void setViewLogLevel(final int val);
    int getViewLogLevel();

    /**
     * Bandwidth saver and roaming are read as ints, and roaming is written through setRoamingMode;
     * no bandwidth saver setter is declared.
     */
    int getBandwidthSaverStatus();
    int getRoamingStatus();
    boolean getLockScreenBackgroundStatus();
    void setLockScreenBackground(boolean lockScreenBackground);
    void setRoamingMode(int roamingMode);

    void applyChanges();

    ConfigurableState createConfigurable(boolean enabled);

    void saveSettings();
    void enableLog();
    void refreshSettings();

    void resetDefaults();
}
