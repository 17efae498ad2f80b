/*
 * Callback that receives a single integer index.
 */
package com.gallavio.client.controller;

public interface IndexListener {
    void onIndex(int i);
}
