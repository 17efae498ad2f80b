package com.gallavio.client.controller;

/**
 * Receives show or hide requests for the Montage hint and the Montage feature.
 */
public interface MontageListener {

    /**
     * Shows or hides the Montage hint
     * @param available: whether to show it
     */
    void showMontageHint(boolean available);

    /**
     * Shows or hides the Montage feature
     * @param available: whether to show it
     */
    void showMontageFeature(boolean available);
}
