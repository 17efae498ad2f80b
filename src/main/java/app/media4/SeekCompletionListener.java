/*
 * Callback that receives the MediaProducerWrapper once a seek on it completes.
 */
package app.media4;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface SeekCompletionListener {
    void onSeekComplete(MediaProducerWrapper mediaWrapper);
}
