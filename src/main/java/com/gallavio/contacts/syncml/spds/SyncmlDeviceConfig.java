/*
 * A mutable set of device details and capabilities, filled through setters. The device id is the
 * only value that can be read back through this class. Every field starts at the Java default
 * (null, 0 or false), except the two download limits, which start at 100.
 */
package com.gallavio.contacts.syncml.spds;

/**
 * What the client tells a SyncML server about the device: identity, versions, message size,
 * supported features and download limits.
 */
public class SyncmlDeviceConfig {

    private String manufacturer;
    private String model;
    private String osVersion;
    private String softwareVersion;
    private String hardwareVersion;
    private String deviceId;
    /**
     * Stays 0 until setMaxMessageSize is called, and the setter checks no range.
     */
    private int maxMessageSize;
    private boolean utcSupported;
    private boolean largeObjectsSupported;
    private boolean numberOfChangesSupported;
    /**
     * Refers to WBXML, the binary encoding of SyncML. It is false until it is set.
     */
    private boolean wbxml;
    /**
     * Both limits default to 100, and their setters store any int as given, including zero or
     * negative values.
     */
    private int downloadLimit = 100;
    private int largeObjectDownloadLimit = 100;

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The id is stored as given, and a null clears it.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public void setUtcSupported(boolean utcSupported) {
        this.utcSupported = utcSupported;
    }

    public void setLargeObjectsSupported(boolean largeObjectsSupported) {
        this.largeObjectsSupported = largeObjectsSupported;
    }

    public void setNumberOfChangesSupported(boolean numberOfChangesSupported) {
        this.numberOfChangesSupported = numberOfChangesSupported;
    }

    public void setWbxml(boolean wbxml) {
        this.wbxml = wbxml;
    }

    public void setDownloadLimit(int downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public void setLargeObjectDownloadLimit(int largeObjectDownloadLimit) {
        this.largeObjectDownloadLimit = largeObjectDownloadLimit;
    }
}
