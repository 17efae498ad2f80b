package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.util.function.Supplier;

/**
 * Runs, at start-up, each one-time upgrade that the configuration does not yet list as done, and
 * records those that finish. A fresh install lists them all as done.
 */
public final class EasyUpgradersController {

    public enum FeatureUpgrade {
        SYSTEM_INFORMATION(SystemInformationUpgrader::new),
        GALLERY_CACHE_RESET(GalleryCacheResetUpgrader::new),
        MUSIC_CACHE_RESET(MusicCacheResetUpgrader::new),
        FIX_SYVE_BEX_METADATA_COLUMNS(FixSyveBexMetadataColumnsUpgrader::new);

        private final Supplier<Upgrader> upgrader;

        FeatureUpgrade(Supplier<Upgrader> upgrader) {
            this.upgrader = upgrader;
        }
    }

    private EasyUpgradersController() {
    }

    public static void runAllUpgrades() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        for (FeatureUpgrade feature : FeatureUpgrade.values()) {
            if (configuration.hasFeatureUpgrade(feature)) {
                continue;
            }
            if (feature.upgrader.get().needsUpgrade()) {
                configuration.setFeatureUpgrade(feature, true);
            }
        }
    }
}
