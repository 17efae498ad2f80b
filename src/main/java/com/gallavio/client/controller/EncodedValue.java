package com.gallavio.client.controller;

/**
 * An AES-encrypted value kept as three Base64 strings: the encrypted data, the raw key and the IV.
 */
public final class EncodedValue {

    public final String data;
    public final String key;
    public final String iv;

    public EncodedValue(String data, String key, String iv) {
        this.data = data;
        this.key = key;
        this.iv = iv;
    }
}
