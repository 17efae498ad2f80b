/*
 * Abstract receiver for changes to text, count and timestamp setting values.
 */
package com.gallavio.client.controller;

public abstract class SettingsListener {

    public abstract void onTextChanged(String newValue);

    public abstract void onCountChanged(int newValue);

    public abstract void onTimestampChanged(long newValue);

}
