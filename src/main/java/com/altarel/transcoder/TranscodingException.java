package com.altarel.transcoder;

/**
 * A transcode that ended without a result, with the state it ended in.
 */
public class TranscodingException extends Exception {
    private final HelixVideoTranscoder.State state;

    public TranscodingException(HelixVideoTranscoder.State state) {
        this(state, "transcoding ended in state " + state);
    }

    public TranscodingException(HelixVideoTranscoder.State state, String message) {
        super(message);
        this.state = state;
    }

    public HelixVideoTranscoder.State getState() {
        return state;
    }
}
