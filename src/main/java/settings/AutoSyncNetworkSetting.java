package settings;

import app.network2.NetworkConstraintSource;

import com.gallavio.client.configuration.Configuration.ConfigurationChangeMessage;
import com.gallavio.network.NetworkConstraint;

/**
 * The networks the user allows transfers on, from the bandwidth saver status: 1 is Wi-Fi only,
 * 2 is any network but Wi-Fi only for large items, any other status is any network.
 */
public class AutoSyncNetworkSetting extends ConfigurationSetting<NetworkConstraint> implements NetworkConstraintSource {

    private static AutoSyncNetworkSetting instance;

    private AutoSyncNetworkSetting() {
        super(ConfigurationChangeMessage.BANDWIDTH_CHANGE_TYPE, configuration -> {
            switch (configuration.getBandwidthSaverStatus()) {
                case 1:
                    return NetworkConstraint.WIFI_ONLY;
                case 2:
                    return NetworkConstraint.WIFI_ONLY_LARGE_ITEMS;
                default:
                    return NetworkConstraint.ANY;
            }
        });
    }

    public static synchronized AutoSyncNetworkSetting getInstance() {
        if (instance == null) {
            instance = new AutoSyncNetworkSetting();
        }
        return instance;
    }

    @Override
    public NetworkConstraint getConstraint() {
        try {
            return get();
        } catch (Throwable e) {
            return NetworkConstraint.ANY;
        }
    }
}
