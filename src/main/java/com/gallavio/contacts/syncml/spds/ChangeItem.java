package com.gallavio.contacts.syncml.spds;

import com.gallavio.json.JsonParserImpl;

import s9.ScreenTargets;

/**
 * Turns the server device information into the text that Configuration stores, and back.
 */
public class ChangeItem {

    public String serialize(ScreenTargets deviceInfo) {
        return JsonParserImpl.create().toJson(deviceInfo);
    }

    public ScreenTargets deserialize(String text) {
        return JsonParserImpl.create().fromJson(text, ScreenTargets.class);
    }
}
