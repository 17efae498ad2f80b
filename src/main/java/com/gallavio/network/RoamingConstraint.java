package com.gallavio.network;

/**
 * Whether the user allows transfers while roaming.
 */
public enum RoamingConstraint {
    OFF,
    ON
}
