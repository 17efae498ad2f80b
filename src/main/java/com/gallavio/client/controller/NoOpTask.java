/*
 * Runnable whose run does nothing, for places that need a task but no work.
 */
package com.gallavio.client.controller;

public class NoOpTask implements Runnable {
    @Override
    public void run() {
        // no operation
    }
}
