/*
 * Logs each reported server feature at info level, then runs all easy upgraders. An empty list
 * returns before either step. Any exception thrown while iterating, logging or upgrading is caught
 * and logged as an error instead of propagating. Instances come from create(), because the
 * constructor is protected.
 */
package app.features;

import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.util.Logger;

import java.util.List;

public class NewFeaturesHandler implements FeatureListener {
    protected NewFeaturesHandler() {
    }

    public static FeatureListener create() {
        return new NewFeaturesHandler();
    }

    private static String describeFeature(ServerCaps.Feature feature) {
        return "New feature: " + feature.toString();
    }

    private static String errorMessage() {
        return "Error handling new features";
    }

    @Override
    public void handleFeatures(List<ServerCaps.Feature> features) {
        try {
            if (features.isEmpty()) {
                return;
            }
            for (ServerCaps.Feature feature : features) {
                Logger.i("NewFeaturesHandler", () -> {
                    return describeFeature(feature);
                });
            }
            runUpgrades();
        } catch (Exception e) {
            Logger.e("NewFeaturesHandler", () -> {
                return errorMessage();
            }, e);
        }
    }

    /**
     * A protected hook, so a subclass can replace the upgrade step while keeping the logging and
     * error handling.
     */
    protected void runUpgrades() {
        EasyUpgradersController.runAllUpgrades();
    }
}
