package com.altarel.IMP.configuration;

/**
 * The SDK inside its own gallery app: saved stories are exported as videos to the device.
 */
public class StandaloneConfig extends AppConfig {
    public StandaloneConfig() {
        super("Standalone");
    }

    @Override
    public boolean isSaveExportsToVideoEnabled() {
        return true;
    }

    @Override
    public boolean shouldShowStoryAfterSave() {
        return true;
    }
}
