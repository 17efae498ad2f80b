package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

import app.plugins.SyncSource;

public abstract class FilterableItemPlayer extends ItemPlayer {

    public FilterableItemPlayer(SyncSource refreshableSource, int start, Configuration configuration) {

        super(refreshableSource, start, configuration);
    }


    /**
     * Compute the new position by applying the given offset.
     *
     * @param currentPosition, the starting position
     * @param offset, the amount of change
     *
     * @return the advanced position
     */
    @Override
    protected Playback.Position advancePosition(Playback.Position currentPosition, int offset) {

        Playback.Position startPosition = currentPosition;

        if (startPosition.isEmptyPosition()) {
            // nowhere to advance
            return startPosition;
        }

        // Moves one position at a time in the direction of the offset. An offset of 0 skips the
        // loop and returns a copy of the start position.
        int delta = offset < 0 ? -1 : 1;

        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Compute position: start position is " + startPosition.getIndex() + ", offset is " + offset + ", step is " + delta);
        }

        Playback.Position newPosition = playback.new Position(startPosition.getIndex());
        int hops = 0;
        // hops counts only the positions that canPlay rejects, not every step. With offset 2, the
        // loop stops on the second unplayable item it reaches.
        while (hops != Math.abs(offset)) {

            newPosition = super.advancePosition(newPosition, delta);

            if (Logger.isLoggable(3)) {
                Logger.trace(TAG_LOG, "Compute position for " + (refreshablePlugin != null ? refreshablePlugin.getUri() : "<null source>") + ": after step new position is " + newPosition.getIndex().toString());
            }

            if (!canPlay(playback.getItem(newPosition))) {
                hops = hops + 1;
            }

            // When the walk returns to the start without meeting an unplayable item, it takes one
            // more step and stops there.
            if (newPosition.getIndex().equals(startPosition.getIndex()) && hops == 0) {
                newPosition = super.advancePosition(newPosition, delta);
                break;
            }
        }
        Logger.trace(TAG_LOG, "Compute position: returning " + newPosition.getIndex());
        return newPosition;
    }

    static final String TAG_LOG = "FilterableItemPlayer";
}
