package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A piece of audio placed on the story's timeline, with how its volume changes: None keeps it
 * full, Xdown fades it out over its last effectDuration ms, Xfaded fades it in over its first and
 * out over its last effectDuration ms. A target end of -1 means the length is not known yet.
 */
public class AudioTrackSection extends TrackSection {

    public enum AudioEffect {
        None,
        Xdown,
        Xfaded
    }

    private final AudioEffect effect;
    private final int effectDuration;

    public AudioTrackSection(URL url, int sourceStart, int sourceEnd, int targetStart, int targetEnd,
                             AudioEffect effect, int effectDuration) {
        super(url, "audio", sourceStart, sourceEnd, targetStart, targetEnd);
        this.effect = effect;
        this.effectDuration = effectDuration;
    }

    /**
     * A section that starts the timeline and lasts the given time.
     */
    public AudioTrackSection(URL url, int sourceStart, int duration, AudioEffect effect, int effectDuration) {
        this(url, sourceStart, sourceStart + duration, 0, duration, effect, effectDuration);
    }

    public AudioEffect getEffect() {
        return effect;
    }

    public int getEffectDuration() {
        return effectDuration;
    }

    /**
     * Where the audio stops in its source.
     */
    public void setTrimEnd(int trimEnd) {
        setSourceEnd(trimEnd);
    }

    /**
     * The length the section plays for, from its target start.
     */
    public void setSourceDuration(int duration) {
        setTargetEnd(targetStart + duration);
        this.duration = duration;
    }

    /**
     * @param time Milliseconds on the story's timeline.
     * @return The volume, 0 to 1.
     */
    public float getVolumeAt(int time) {
        if (effect == AudioEffect.None || effectDuration <= 0) {
            return 1f;
        }
        float volume = 1f;
        if (targetEnd >= 0 && time > targetEnd - effectDuration) {
            volume = Math.max(0f, (targetEnd - time) / (float) effectDuration);
        }
        if (effect == AudioEffect.Xfaded && time < targetStart + effectDuration) {
            volume = Math.min(volume, Math.max(0f, (time - targetStart) / (float) effectDuration));
        }
        return volume;
    }

    @Override
    public String toString() {
        return super.toString() + " " + effect + "/" + effectDuration;
    }
}
