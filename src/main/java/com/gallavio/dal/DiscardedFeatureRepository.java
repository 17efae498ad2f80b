/*
 * Keeps, per NotificationTriggerFactory.Type, whether that feature has been discarded, and
 * persists the whole map as JSON under one key in the store from Controller. Each change writes
 * the full map back at once. The map is loaded when the object is built and again on each
 * getDiscardedTypes call.
 */
package com.gallavio.dal;

import app.store.BaseStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.json.JsonParserImpl;

import java.util.HashMap;

public class DiscardedFeatureRepository {
    private final BaseStore store;
    private static DiscardedFeatureRepository instance;
    private HashMap<NotificationTriggerFactory.Type, Boolean> discardedTypes;

    /**
     * A concrete subclass gives the JSON parser a non-generic class to deserialize into, since
     * HashMap type arguments are erased at runtime.
     */
    private static class MyMap extends HashMap<NotificationTriggerFactory.Type, Boolean> {}

    public void clear() {
        discardedTypes = new HashMap<>();
        save();
    }

    public static DiscardedFeatureRepository getInstance() {
        if (instance == null) {
            instance = new DiscardedFeatureRepository();
        }
        return instance;
    }

    protected DiscardedFeatureRepository() {
        this(Controller.getInstance().getPlugin());
    }

    /**
     * The map starts empty and is then filled from the store, so a failed or null parse leaves it
     * empty.
     */
    protected DiscardedFeatureRepository(BaseStore store) {
        this.store = store;
        this.discardedTypes = new HashMap<>();
        load();
    }

    public void markDiscarded(NotificationTriggerFactory.Type type) {
        discardedTypes.put(type, true);
        save();
    }

    /**
     * Reloads from the store before returning, so the result reflects what was last saved.
     */
    public HashMap<NotificationTriggerFactory.Type, Boolean> getDiscardedTypes() {
        load();
        return discardedTypes;
    }

    protected String getStoreKey() {
        return "DiscardedFeatureRepositorySTORE_KEY";
    }

    /**
     * Types never marked count as not discarded.
     */
    public boolean isDiscarded(NotificationTriggerFactory.Type type) {
        if (discardedTypes.containsKey(type)) {
            return discardedTypes.get(type);
        }
        return false;
    }

    /**
     * When the parser returns null, the current in-memory map is kept.
     */
    protected final void load() {
        final String json = store.getOrDefault(getStoreKey(), String.class, "");
        MyMap instance = JsonParserImpl.create().fromJson(json, MyMap.class);
        if (instance != null) {
            discardedTypes = instance;
        }
    }

    /**
     * Only types already in the map are set to false and saved. Unknown types are left absent and
     * nothing is written.
     */
    public void unmarkDiscarded(NotificationTriggerFactory.Type type) {
        if (!discardedTypes.containsKey(type)) {
            return;
        }
        discardedTypes.put(type, false);
        save();
    }

    protected final void save() {
        store.put(getStoreKey(), JsonParserImpl.create().toJson(discardedTypes));
    }
}
