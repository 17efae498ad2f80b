package com.gallavio.contacts.sync;

import auth.AuthManager;

/**
 * The account and server a sync runs against, as built by Configuration.buildDeviceInfo.
 */
public class SyncConfigInfo {

    public String syncUrl;
    public String ownerId;
    public AuthManager authManager;
    public String clientNonce;
    /** 2 for OAuth2, 0 for basic credentials. */
    public int authType;
    public String deviceDescription;
}
