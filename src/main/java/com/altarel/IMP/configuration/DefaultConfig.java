package com.altarel.IMP.configuration;

/**
 * The settings of a host that names no partner.
 */
public class DefaultConfig extends AppConfig {
    public DefaultConfig() {
        super("Default");
    }
}
