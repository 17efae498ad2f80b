package com.gallavio.client.controller;

import com.gallavio.profile.model.Property;

import java.util.HashMap;
import java.util.Vector;

import app.network.ProviderFactory;
import data.profile.ProfileRepositoryImpl;

/**
 * Reads the user's settings, stored on the server as profile properties.
 */
public class FaceSettingsReader {

    private final Controller controller;

    public FaceSettingsReader(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns the named settings that have a value; a setting the server does not hold is absent
     * from the map.
     */
    public HashMap<String, String> readSettings(Vector<String> names) throws Exception {
        HashMap<String, String> values = new HashMap<>();
        for (Property property : new ProfileRepositoryImpl(ProviderFactory.getClientProvider(controller.getConfiguration().getContext()))
                .getProperties(names).blockingGet().getProperties()) {
            if (property.getValue() != null) {
                values.put(property.getName(), property.getValue());
            }
        }
        return values;
    }
}
