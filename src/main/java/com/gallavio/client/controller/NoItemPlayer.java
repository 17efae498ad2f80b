/*
 * Player that cannot play anything: it is created with status -2, pause, release and seekTo put it
 * back to -2, and handleMessage logs an error and sets status 0.
 */
package com.gallavio.client.controller;

import app.display.BaseScreen;
import app.plugins.SyncSource;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

public class NoItemPlayer extends ItemPlayer {

    public NoItemPlayer(SyncSource source, Configuration config) {
        super(source, -2, config);
    }

    @Override
    public boolean pause() {
        setStatusOnly(-2);
        // Reports that no pause took place.
        return false;
    }

    @Override
    public boolean handleMessage(BaseScreen source) {
        Logger.error("NoItemPlayer", "This dummy player cannot play");
        setStatusOnly(0);
        return true;
    }

    @Override
    public void release() {
        setStatusOnly(-2);
    }

    @Override
    public void seekTo(Playback.Position position, int milliSeconds) {
        super.seekTo(position, milliSeconds);
        setStatus(-2, milliSeconds);
    }

}
