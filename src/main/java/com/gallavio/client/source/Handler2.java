/*
 * A single operation applied to a SourceManager together with a Controller.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;

import app.plugins.SourceManager;

public interface Handler2 {
    void apply(SourceManager manager, Controller controller);
}
