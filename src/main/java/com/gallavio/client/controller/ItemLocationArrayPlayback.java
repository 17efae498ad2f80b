/*
 * Playback over a list of ItemLocations that wraps indexes around the list. It registers itself
 * for metadata bus messages on construction and removes those handlers in reset. removeItem drops
 * the entry found for a source id and source, reporting whether anything was removed.
 */
package com.gallavio.client.controller;

import app.bus.MessageBus;
import app.bus.MessageHandler;
import app.plugins.SyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemLocationArrayPlayback extends Playback implements MessageHandler {

    private List<ItemLocation> items;

    public ItemLocationArrayPlayback(ItemLocation... itemList) {
        // Delegates to the no-arg constructor first so the list exists and bus handlers are
        // registered before items are added.
        this();
        Collections.addAll(items, itemList);
    }

    public ItemLocationArrayPlayback() {
        items = new ArrayList<ItemLocation>();
        MessageBus.getInstance().addHandler(MetadataBusMessage.class, this);
        MessageBus.getInstance().addHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public ItemLocation getItem(Position position) {
        if (position.isEmptyPosition() || size() == 0) {
            // An empty position or an empty list yields EMPTY rather than null.
            return ItemLocation.EMPTY;
        }

        // Indexes wrap in both directions: with 3 items, index 4 gives item 1, and index -1 gives
        // -1 % 3 = -1, plus 3, item 2.
        int mod = position.getIndex() % size();
        if (mod < 0) {
            mod += size();
        }
        return items.get(mod);
    }

    @Override
    public ItemLocation[] getItems() {
        return items.toArray(new ItemLocation[items.size()]);
    }

    @Override
    public void reset() {
        super.reset();
        MessageBus.getInstance().removeHandler(MetadataBusMessage.class, this);
        MessageBus.getInstance().removeHandler(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public boolean removeItem(Long sourceId, SyncSource source) {

        if (Logger.isLoggable(3)) {
            Logger.trace("ItemLocationArrayPlayback", "removeItem " + sourceId + " in " +
                    source.getLabel());
        }

        Position position = findPosition(sourceId, source);
        Integer track = position.getIndex();

        if (Logger.isLoggable(2)) {
            if (track == null) {
                Logger.debug("ItemLocationArrayPlayback", "Item not found in this playback object");
            } else {
                Logger.debug("ItemLocationArrayPlayback", "It's track #" + track);
            }
        }

        // Nothing is removed for an empty position or when no index was found.
        if (!position.isEmptyPosition()) {
            if (track == null) {
                if (Logger.isLoggable(2)) {
                    Logger.debug("ItemLocationArrayPlayback", "Item cannot be removed form the list of item location");
                }
                return false;
            }

            if (Logger.isLoggable(2)) {
                Logger.debug("ItemLocationArrayPlayback", "Removing item " + sourceId );
            }

            // Removal shifts later items down, so each index after this one now refers to the next
            // item.
            ItemLocation removed = items.remove(track.intValue());
            if (removed != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

}
