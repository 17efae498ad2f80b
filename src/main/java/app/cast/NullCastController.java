/*
 * Implements Cast with methods that either do nothing or return fixed values. Progress and player
 * position are -1, each capability and state check is false, and the device name is empty.
 */
package app.cast;

import app.plugins.SyncSource;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.storage.Record;

/**
 * Class to represent NullObject pattern
 * for this controller type
 */
public class NullCastController extends Cast{
    
    @Override
    public void connect() {}
    
    @Override
    public void playItem(SyncSource source, Record item) {}


    @Override
    public void pause(){}


    @Override
    public void resume(){}

    
    @Override
    public void stop() {}

    
    @Override
    public int getProgress() {
        return -1;
    }

    /**
     * Listeners are neither stored nor notified, so adding or removing one has no effect.
     */
    @Override
    public void addListener(CastListener listener) {}

    @Override
    public void removeListener(CastListener listener) {}


    @Override
    public void loadItem(SyncSource source, Record item) {}


    @Override
    public void prepare() {};


    @Override
    public int getPlayerPosition() {
        return -1;
    }


    @Override
    public String getDeviceName() {
        return "";
    }


    @Override
    public boolean isConnected() {
	return false;
    }
    
    @Override
    public boolean canPlay(Record item, SyncSource source) {
        return false;
    }

    @Override
    public boolean canPlayById(Long id, SyncSource source) {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Because this is false, ChromecastMenuHelper hides the chromecast menu item for this
     * controller.
     */
    @Override
    public boolean isPlaying2() {
        return false;
    }

    @Override
    public void updateMetadata() {

    }

    @Override
    public void updateStatus() {

    }

    @Override
    public void release() {

    }
}
