package com.altarel.IMP.externalMusic

/**
 * Thrown when no track is found for the given ID.
 */
class AudioTrackNotAvailableException(trackId: String) :
    AudioTrackException("Audio track not available. ID=$trackId")
