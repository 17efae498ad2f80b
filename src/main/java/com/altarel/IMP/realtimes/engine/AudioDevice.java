package com.altarel.IMP.realtimes.engine;

import app.media4.MediaCompletionListener;
import app.media4.MediaErrorListener;
import app.media4.PrepareListener;
import app.media4.ProgressCallback;
import app.media4.SeekCompletionListener;

/**
 * What plays a story's sound: its music player, or the recorder while narration is recorded.
 */
public interface AudioDevice extends ProgressCallback {
    void setOptions(PrepareListener listener);

    void setEventListener(MediaCompletionListener listener);

    void setRenderer(SeekCompletionListener listener);

    void setSource(MediaErrorListener listener);

    boolean isReady();

    void prepare();

    void start();

    void pause();

    void resume();

    void stop();

    void seekTo(int millis);

    void release();
}
