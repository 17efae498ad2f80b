package com.altarel.IMP.configuration;

/**
 * The SDK inside a partner's app, which brings its own device of media.
 */
public class PartnerConfig extends AppConfig {
    public PartnerConfig() {
        super("Partner");
    }

    @Override
    public boolean isPartnerDeviceEnabled() {
        return true;
    }
}
