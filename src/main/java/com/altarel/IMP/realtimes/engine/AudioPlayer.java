package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;

import java.io.IOException;

import app.media4.AudioFocusManager;
import app.media4.MediaCompletionListener;
import app.media4.MediaErrorListener;
import app.media4.PrepareListener;
import app.media4.ProgressCallback;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;

/**
 * Plays the sections of an AudioTrack through a MediaPlayer. The player is recreated when a simple
 * or pass-through player moves between sections. When a source cannot be loaded, it falls back to
 * silent playback.
 */
public class AudioPlayer implements AudioDevice, ProgressCallback,
                                    MediaPlayer.OnCompletionListener,
                                    MediaPlayer.OnErrorListener,
                                    MediaPlayer.OnPreparedListener,
                                    MediaPlayer.OnSeekCompleteListener
{
    /**
     * Simple and story music players request their own audio focus. A pass-through player reuses
     * the focus of the most recent story music player, or has none if no such player was created.
     */
    public enum AudioPlayerType
    {
        SimpleAudioPlayer,
        StoryMusicPlayer,
        StoryPassThroughPlayer
    };

    private AudioTrack audioTrack;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private volatile boolean preparing;
    private MediaErrorListener errorListener;
    private PrepareListener preparedListener;
    private SeekCompletionListener seekListener;
    private Activity activity;
    private AudioFocusManager audioFocus;
    private boolean looping;
    private MediaCompletionListener completionListener;
    private String logTag;
    /**
     * Static, so it is shared by all instances. It is set only by the story music player
     * constructor.
     */
    private static AudioFocusManager sharedAudioFocus;
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);
    private int pendingSeekPosition = 0;
    private boolean simplePlayback;

    private AudioTrackSection currentSection;
    private volatile boolean playing;
    private float baseVolume;       // volume given at construction
    private float currentVolume;    // base volume last applied to the player
    private float lastTrackVolume;  // last section volume applied (kept until a sufficient difference occurs)
    private boolean playingSilently;
    private long lastPosition = -100;

    /**
     * playerType selects the log tag, whether playback is simple, and how audio focus is obtained.
     */
    public AudioPlayer(AudioTrack audioTrack, Activity activity, AudioPlayerType playerType, float baseVolume)
    {
        this.audioTrack = audioTrack;
        this.activity = activity;

        switch (playerType)
        {
            case SimpleAudioPlayer:
                this.simplePlayback = true;
                this.baseVolume = baseVolume;
                this.logTag = "FTPLAY";
                this.audioFocus = AudioFocusManager.requestFocus(this, this.activity, true);

                if (this.audioFocus == null)
                    RtLog2.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");

                break;

            case StoryMusicPlayer:
                this.simplePlayback = false;
                this.baseVolume = baseVolume;
                this.logTag = "APLAY";
                this.audioFocus = AudioFocusManager.requestFocus(this, this.activity, false);

                if (this.audioFocus == null)
                    RtLog2.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");

                // Published for pass-through players created later.
                sharedAudioFocus = this.audioFocus;

                break;

            case StoryPassThroughPlayer:
                this.simplePlayback = true;
                this.baseVolume = baseVolume;
                this.logTag = "APASS";

                this.audioFocus = sharedAudioFocus; // share the audio focus of the story music player

                if (this.audioFocus == null)
                    RtLog2.error("RP-RT-Engine", this.logTag + " Could not gain audio focus! This will probably result with no audio during playback!");

                break;
        }
    }

    private void handleCompletion(MediaPlayer mediaPlayer, boolean looping)
    {
        RtLog2.debug("RP-RT-Engine",this.logTag + " OnCompletion (outer) requested");

        // State is cleared before the completion listener runs, so the listener can prepare again.
        // prepareAsync rejects an already prepared player.
        this.playing = false;
        this.prepared = false;
        this.looping = looping;

        try
        {
            if (this.mediaPlayer != null)
                this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        catch (Throwable th)
        {
            RtLog2.error("RP-RT-Engine", "Failed to release media player=" + th.getMessage());
        }

        if (this.completionListener != null)
            this.completionListener.onCompletion(this.producerWrapper);
    }

    /**
     * final_ true also abandons audio focus. In both cases the media player is released and the
     * field is set to null.
     */
    private void releasePlayer(boolean final_)
    {
        RtLog2.debug("RP-RT-Engine", this.logTag + " Releasing (full=" + final_ + ")");

        if (this.mediaPlayer != null)
            this.mediaPlayer.release();

        // Audio focus is given up only on a final release. Partial releases keep focus while the
        // player is recreated for each section.
        if (this.audioFocus != null && final_)
            this.audioFocus.abandonFocus(activity);

        this.prepared = false;
        this.playing = false;
        this.mediaPlayer = null;
    }

    @Override
    public void release()
    {
        // Abandon audio focus and release media player
        releasePlayer(true);
    }

    @Override
    public boolean isReady()
    {
        // Determines if player is not only prepared, but also started
        if (!this.prepared) return false;

        if (this.playing)
            return playingSilently || this.mediaPlayer.isPlaying();
        else
            return false;
    }

    @Override
    public void prepare()
    {
        // Prepare from the start of the track
        this.prepareAsync((long)0);
    }

    @Override
    public void pause()
    {
        RtLog2.debug("RP-RT-Engine",this.logTag + " Audio Player Pause requested");

        this.playing = false;

        if (!playingSilently && this.mediaPlayer != null)
            this.mediaPlayer.pause();
    }

    @Override
    public void onProgress(long timeStamp)
    {
        // Progress ticks less than 100 ms from the last handled timestamp are dropped, in either
        // direction. Starting lastPosition at -100 lets the first tick at 0 through, because |0 -
        // (-100)| = 100 is not below 100.
        if (Math.abs(timeStamp - this.lastPosition) < 100) return;
        lastPosition = timeStamp;

        // If Music is not playing, and this is not a simple audio player, do not update anything!
        if (!playing && !simplePlayback) return;

        // Case#1 - Music Player
        // Asked to update for time beyond the track end
        final AudioTrackSection section = this.audioTrack.audioSectionAt(timeStamp);
        if (section == null && !simplePlayback)
        {
            // No more audio, stop playback and report completion without looping
            boolean reportPlaying = playing;
            this.stop();
            if (reportPlaying)
                handleCompletion(mediaPlayer,false);

            return;
        }

        // Case#2 - Passthrough
        if (simplePlayback)
        {
            // Check if entering another section
            if (section == null)
            {
                // Stopping
                if (playing)
                {
                    stop();
                    handleCompletion(mediaPlayer,false);
                }
                else
                {
                    // Read ahead and start a new media player if track is 500 ms away...
                    // Find the next valid track boundary and check if we have a media player starting at the boundary
                    if (!preparing)
                    {
                        int nextPos = audioTrack.nextBoundary(timeStamp);
                        long audioSectionAt = nextPos;
                        AudioTrackSection audioSectionAt1 = audioTrack.audioSectionAt(audioSectionAt);

                        // Read-ahead between sections. With timeStamp 9600 and the next boundary
                        // at 10000, the gap is 400 < 500, so the player is rebuilt at 10000 unless
                        // that section is already current. The preparing check stops every tick
                        // from restarting the preparation.
                        if (audioSectionAt - timeStamp < 500)
                            if (audioSectionAt1 != currentSection)
                            {   // Prepare new media player when 500ms away from the next section
                                releasePlayer(false);
                                prepareAsync(audioSectionAt);
                            }
                    }
                }
            }
            else
            {
                // Starting
                if (this.currentSection != section && !preparing)
                {
                    // A jump into another audio section - the media player has to be recreated
                    currentSection = null;
                    releasePlayer(false);
                    prepareAsync(timeStamp);
                }
                else
                {
                    // Track is ready to be played
                    if (prepared && !playing)
                        start();
                }
            }
        }

        if (section != null)
        {
            // Apply the section volume at this time, when it or the base volume changed enough
            float trackVolume = section.getVolumeAt((int)timeStamp);
            // The volume is reapplied only when the section volume moves by more than 0.05 or the
            // base volume differs from the one last applied. With lastTrackVolume 0.50, a section
            // volume of 0.53 is skipped, while 0.56 sets 0.56 * baseVolume on both channels.
            if (Math.abs(lastTrackVolume - trackVolume) > 0.05f || Math.abs(currentVolume - baseVolume) > 0.05f)
            {
                lastTrackVolume = trackVolume;
                currentVolume = baseVolume;
                setVolume(trackVolume * currentVolume, trackVolume * currentVolume);
            }
        }
    }

    @Override
    public void resume()
    {
        this.audioFocus = null;
        this.producerWrapper = null;
        this.activity = null;
        this.errorListener = null;
        this.preparedListener = null;
        this.seekListener = null;
    }

    @Override
    public void setEventListener(MediaCompletionListener listener)
    {
        this.completionListener = listener;
    }

    @Override
    public void setRenderer(SeekCompletionListener sk)
    {
        this.seekListener = sk;
    }

    @Override
    public void setSource(MediaErrorListener er)
    {
        this.errorListener = er;
    }

    @Override
    public void seekTo(int time)
    {
        RtLog2.debug("RP-RT-Engine", this.logTag + " seek to " + time + " requested");

        // Special case - no seek when playing silently
        if (playingSilently)
        {
            // Seek completion is reported even without a player, so the engine's seek listener
            // always fires.
            onSeekComplete(null);
            return;
        }

        // Translate to player specific internal time - determined by the assigned audio track
        // Making sure that the seek time falls within the TrackSection time frame
        long position = (long)time;
        final TrackSection audioSection = audioTrack.audioSectionAt(position);
        if (audioSection == null)
        {
            onSeekComplete(null);
            return;
        }

        // In the case of the simple audio player, if the seek times goes beyond the current section,
        // then the only safe way to seek is by recreating the media player...
        if (simplePlayback && audioSection != currentSection)
        {   // Aggressive - release the player
            releasePlayer(false);
            prepareAsync(position);
            return;
        }

        // Maps target (timeline) time to source time: time + sourceStart - targetStart. Example: a
        // section with target 5000..15000 and sourceStart 2000 maps time 7000 to 4000.
        if (!simplePlayback && mediaPlayer != null && audioSection.getTargetStart() <= time && audioSection.getTargetEnd() >= time)
            mediaPlayer.seekTo(time + audioSection.getSourceStart() - audioSection.getTargetStart());
        else if (simplePlayback && prepared)
            mediaPlayer.seekTo(time + audioSection.getSourceStart() - audioSection.getTargetStart());
        else
        {
            RtLog2.warn("RP-RT-Engine","ignoring seek to " + time);
            onSeekComplete(null);
        }
    }

    @Override
    public void setOptions(PrepareListener pr)
    {
        this.preparedListener = pr;
    }

    public int getCurrentPosition()
    {
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Inner Completion Handler called once playback has ended
        RtLog2.debug("RP-RT-Engine",this.logTag + " OnCompletion (inner) requested");

        // If regular audio looping is implied...
        if (this.audioTrack.getAudioTrackType() == AudioTrack.AudioTrackType.RegularAudio)
            handleCompletion(mediaPlayer,true);
        else
            handleCompletion(mediaPlayer,false);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning false makes MediaPlayer call onCompletion after the error.
        if (this.errorListener != null)
            return this.errorListener.onError(this.producerWrapper, what, extra);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        RtLog2.debug("RP-RT-Engine",this.logTag + " AudioPlayer OnPrepared");
        preparing = false;

        // Must be set before the seekTo below, because the simple-playback branch of seekTo only
        // seeks when prepared.
        this.prepared = true;

        if (!simplePlayback)
        {
            // Seek to source start
            int n = this.audioTrack.getSections().size();
            if (n > 0) seekTo(0);
        }
        else
        {
            // If preparing for a section break...
            seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }

        // looping is set by a RegularAudio completion. In that case playback restarts here and the
        // prepared listener is not notified.
        if (looping && !simplePlayback)
        {
            // Restart the music track after a looping completion
            RtLog2.info("RP-RT-Engine",this.logTag + " Audio Player Looping audio track!");
            looping = false;
            this.start();
        }
        else if (this.preparedListener != null)
            this.preparedListener.onPrepared(this.producerWrapper, true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        if (this.seekListener != null)
            this.seekListener.onSeekComplete(producerWrapper);
    }

    @Override
    public void start()
    {
        RtLog2.debug("RP-RT-Engine",this.logTag + " Audio Player Start requested");

        // A start before preparation leaves playing false and reports error -8001.
        if (!prepared)
        {   // Player is not prepared yet... Report this to the engine...
            if (this.errorListener != null)
                this.errorListener.onError(this.producerWrapper, -8001, 0L);
            return;
        }

        this.playing = true;

        if (!playingSilently) this.mediaPlayer.start();
    }

    @Override
    public void stop()
    {
        RtLog2.debug("RP-RT-Engine",this.logTag + " Audio Player Stop requested");
        this.playing = false;
        prepared = false;

        if (!playingSilently && this.mediaPlayer != null)
            this.mediaPlayer.stop();
    }

    private void prepareAsync(long inSourceTime)
    {
        RtLog2.debug("RP-RT-Engine", this.logTag + " Prepare async for " + inSourceTime + " requested");

        // prepareAsync requires an unprepared player. Callers must release or stop first,
        // otherwise error -8002 is reported and nothing happens.
        if (this.prepared)
        {
            // Improper state - already prepared
            if (this.errorListener != null)
                this.errorListener.onError(this.producerWrapper, -8002, 0L);
            return;
        }

        // Flag indicating that a preparation is in progress
        preparing = true;
        AudioTrackSection audioSection;
        try
        {
            currentSection = audioSection = this.audioTrack.audioSectionAt(inSourceTime);

            // Special case for Simple Playback - when track is null
            if (audioSection == null && simplePlayback)
            {
                // Simple playback outside any section creates no media player. It reports prepared
                // at once so the engine is not left waiting.
                playingSilently = true;
                onPrepared(null);
                preparing = false;
                RtLog2.debug("RP-RT-Engine", this.logTag + " Prepare async for " + inSourceTime + " cancelled (null track)");
                return;
            }

            // Otherwise, if the section is null, use the first section in the audiotrack list...
            if (audioSection == null) currentSection = audioSection = (AudioTrackSection) this.audioTrack.getSections().get(0);

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDisplay(null);

            // Potential source types - file, http stream and asset are supported...
            TrackSection.SourceType type = audioSection.getSourceType();
            if (type == TrackSection.SourceType.file || type == TrackSection.SourceType.httpStream)
                mediaPlayer.setDataSource(audioSection.getPath());
            else if (type == TrackSection.SourceType.asset)
            {
                // Open from asset...
                AssetManager assetManager = this.activity.getAssets();
                try
                {
                    AssetFileDescriptor assetFd = assetManager.openFd(audioSection.getAssetName());
                    try
                    {
                        this.mediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                    }
                    finally
                    {
                        assetFd.close();
                    }
                }
                catch (IOException e)
                {
                    // Cannot open fd... can't open this section...
                    preparing = false;
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            }
            else
            {
                preparing = false;
                // Unknown source
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

            // Silent mode is cleared only after a data source was set successfully.
            playingSilently = false;
            if (simplePlayback)
                this.pendingSeekPosition = (int)inSourceTime;   // seek target once prepared
            this.mediaPlayer.prepareAsync();

            RtLog2.debug("RP-RT-Engine", this.logTag + " Prepare async for " + inSourceTime + " completed");
        }
        catch (Exception e)
        {
            // Report the failure and continue silently
            if (this.errorListener != null)
                this.errorListener.onError(this.producerWrapper, -8003, 0L);

            RtLog2.error("RP-RT-Engine", this.logTag + " Media player cannot load file. Playing silently!");

            // From here on, every mediaPlayer call in this class is skipped. The onPrepared(null)
            // below marks the player prepared so start, seek and pause still work without sound.
            playingSilently = true;

            // There is no media player; complete the preparation so the track plays silently
            onPrepared(null);
            preparing = false;
        }
    }

    public void setVolume(float left, float right)
    {
        // Noop for silence...
        if (!playingSilently && this.mediaPlayer != null)
            this.mediaPlayer.setVolume(left, right);
    }
}
