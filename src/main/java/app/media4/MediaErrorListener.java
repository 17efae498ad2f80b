/*
 * Single-method listener receiving a media producer, an int event and a long speed, returning a
 * boolean.
 */
package app.media4;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface MediaErrorListener {
    boolean onError(MediaProducerWrapper mediaProducer, int event, long speed);
}
