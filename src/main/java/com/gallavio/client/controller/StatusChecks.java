package com.gallavio.client.controller;

/**
 * Statuses are compared as exact values, not bit flags. A conflict makes both checks false.
 */
public class StatusChecks {

    /**
     * Returns true if the status is not 512 and there is no conflict
     */
    public static boolean isAllowedStatus(int status, boolean conflict) {
        return (status != 512) &&
                !conflict;
    }

    /**
     * Returns true if the status is 2048 and there is no conflict
     */
    public static boolean isPendingStatus(int status, boolean conflict) {
        return (status == 2048) &&
                !conflict;
    }
}
