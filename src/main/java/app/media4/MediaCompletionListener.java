/*
 * Callback that receives the MediaProducerWrapper whose media has completed.
 */
package app.media4;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface MediaCompletionListener {
    void onCompletion(MediaProducerWrapper mediaWrapper);
}
