/*
 * Turns the roaming saver status into a RoamingConstraint through ConfigurationSetting, and keeps
 * one shared instance built lazily by getInstance.
 */
package settings;

import com.gallavio.client.configuration.Configuration.ConfigurationChangeMessage;
import com.gallavio.network.RoamingConstraint;

/**
 * Whether the user allows transfers while roaming: a roaming saver status of 2 forbids them.
 */
public class AutoUploadSetting extends ConfigurationSetting<RoamingConstraint> {

    private static AutoUploadSetting instance;

    private AutoUploadSetting() {
        // Only status 2 gives OFF; 0, 1 or any other value gives ON.
        super(ConfigurationChangeMessage.ROAMING_CHANGE_TYPE,
                configuration -> configuration.getRoamingSaver() == 2 ? RoamingConstraint.OFF : RoamingConstraint.ON);
    }

    /**
     * Synchronized, so concurrent first calls build just one instance.
     */
    public static synchronized AutoUploadSetting getInstance() {
        if (instance == null) {
            instance = new AutoUploadSetting();
        }
        return instance;
    }
}
