/*
 * Holds one media producer object together with a tag naming its kind, so different producers can
 * be passed around as one type. Each constructor stores its argument in the matching field and
 * sets the tag, leaving the other fields null. getProducer returns the stored object as Object,
 * and callers check getProducerType to know which class to cast it to.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;

import app.media4.NarrationRecorder;

public class MediaProducerWrapper {
    public enum MediaProducerType {
        visualExtractor,
        audioExtractor,
        mediaPlayer,
        audioPlayer,
        audioRecorder,
        compositionEngine,
        compositionPlayer,
        compositionEncoder,
    };

    public MediaProducerWrapper(VisualExtractor visualExtractor) {
        this.visualExtractor = visualExtractor;
        producerType = MediaProducerType.visualExtractor;
    }

    public MediaProducerWrapper(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        producerType = MediaProducerType.audioPlayer;
    }

    public MediaProducerWrapper(CompositionPlayer compositionPlayer) {
        this.compositionPlayer = compositionPlayer;
        producerType = MediaProducerType.compositionPlayer;
    }

    public MediaProducerWrapper(RTEncoder compositionEncoder) {
        this.compositionEncoder = compositionEncoder;
        producerType = MediaProducerType.compositionEncoder;
    }

    public MediaProducerWrapper(NarrationRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
        producerType = MediaProducerType.audioRecorder;
    }

    /**
     * Returns the field that matches the tag, e.g. compositionPlayer for a wrapper built from a
     * CompositionPlayer; tags without a case, such as audioExtractor, fall to default and give
     * null.
     */
    public Object getProducer() {
        switch (producerType) {
            case visualExtractor:
                return visualExtractor;

            case mediaPlayer:
                return mediaPlayer;

            case audioPlayer:
                return audioPlayer;

            case compositionEngine:
                return compositionEngine;

            case compositionPlayer:
                return compositionPlayer;

            case compositionEncoder:
                return compositionEncoder;

            case audioRecorder:
                return audioRecorder;

            default:
                return null;
        }

    }

    public  MediaProducerType getProducerType() {
        return producerType;
    }

    private VisualExtractor visualExtractor;
    private MediaPlayer mediaPlayer;
    private NarrationRecorder audioRecorder;
    private AudioPlayer audioPlayer;
    private CompositionEngine compositionEngine;
    private CompositionPlayer compositionPlayer;
    private RTEncoder compositionEncoder;

    /**
     * Set only by the constructors; there is no setter, so the tag never changes after
     * construction.
     */
    private MediaProducerType producerType;

}
