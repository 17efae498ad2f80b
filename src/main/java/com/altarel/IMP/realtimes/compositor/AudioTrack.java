/*
 * A track sequence of audio sections, each track tagged with one of three audio kinds. Its lookup
 * returns the section found by the base class, cast to AudioTrackSection, or null when nothing
 * covers the time.
 */
package com.altarel.IMP.realtimes.compositor;

public class AudioTrack extends TrackSequence {
	public static enum AudioTrackType {RegularAudio, Narration, RecordingNarration};

	protected AudioTrackType audioTrackType;

	public AudioTrack(AudioTrackType audioTrackType) {
		super();

		this.audioTrackType = audioTrackType;
	}

	public AudioTrackType getAudioTrackType() {
		return audioTrackType;
	}

	public AudioTrackSection audioSectionAt(long time) {
		return (AudioTrackSection)super.sectionAt(time);
	}
}
