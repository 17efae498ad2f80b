/*
 * Callback receiving a prepared MediaProducerWrapper plus a correctWaitTime flag.
 */
package app.media4;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface PrepareListener {
    public void onPrepared(MediaProducerWrapper mediaProducerWrapper, boolean correctWaitTime);
}
