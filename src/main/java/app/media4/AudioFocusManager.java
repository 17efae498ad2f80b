package app.media4;

import android.content.Context;
import android.media.AudioManager;

import com.altarel.IMP.realtimes.engine.AudioPlayer;

/**
 * Ties one player to one focus request. It pauses on loss, ducks on a duckable loss, and restarts
 * on gain only if a loss paused it.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioPlayer audioPlayer;
    private boolean resumeOnFocusGain;

    private AudioFocusManager(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        this.resumeOnFocusGain = false;
    }

    /**
     * Requests audio focus for the given audio player.
     *
     * @param audioPlayer       The audio player for which to acquire focus
     * @param context           The application context
     * @param transientFocus    If true requests transient focus, otherwise permanent focus
     * @return An instance of the AudioFocusManager object that controls the obtained focus
     */
    public static AudioFocusManager requestFocus(AudioPlayer audioPlayer, Context context, boolean transientFocus) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // This new instance is the listener given to the system. abandonFocus must be called on
        // this same instance.
        AudioFocusManager audioFocusManager = new AudioFocusManager(audioPlayer);

        int resultAudioFocus = audioManager.requestAudioFocus(
                audioFocusManager,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient or permanent focus.
                transientFocus ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);

        if (resultAudioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // We've successfully acquired the audio focus, return a reference to the audio focus manager
            return audioFocusManager;
        } else {
            // Do nothing, we failed to acquire audio focus, just do nothing and don't start playback
            return null;
        }
    }

    /**
     * Releases audio focus to the system owner
     *
     * @param context   The application context that acquired the audio focus
     */
    public void abandonFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Handles changes in the audio focus
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //now you can continue playback
                if (null == audioPlayer) {
                    throw new IllegalStateException("AudioFocusManager was not initialized properly!");
                } else if (!audioPlayer.isReady() && resumeOnFocusGain) {
                    // start playback
                    resumeOnFocusGain = false;
                    audioPlayer.start();
                    RtLog2.debug("RP-RT-Engine", "AudioFocusMgr Playback started (gained lost focus)");
                }
                // restore the audio volume of our player in case it was ducked
                if (audioPlayer.isReady())
                    audioPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lower the audio volume of our player
                if (audioPlayer.isReady())
                    audioPlayer.setVolume(0.1f, 0.1f);
                RtLog2.debug("RP-RT-Engine", "AudioFocusMgr Playback ducked to 10% volume");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // We lost focus, pause playback
                if (audioPlayer.isReady()) {
                    RtLog2.debug("RP-RT-Engine", "AudioFocusMgr Playback paused (losing focus)");
                    audioPlayer.pause();
                    resumeOnFocusGain = true;
                }
                break;
        }
    }

}
