/*
 * Declares playback control for a media player: prepare, start, stop, pause, resume, seek, release
 * and a readiness check. Setters register the prepare, completion, seek-completion and error
 * listeners.
 */
package app.media4;

public interface Player
{
    
    public void seekTo(int msec);
    
    public void setOptions(PrepareListener prepareListener);
    
    public void start();
    
    public void stop();
    
    public void pause();
    
    public void resume();
    
    public void setEventListener(MediaCompletionListener completionListener);
    
    public void setRenderer(SeekCompletionListener seekCompletionListener);
    
    public void setSource(MediaErrorListener mediaErrorListener);
    
    public boolean isReady();
    
    public void prepare();
    
    public void release();
    
}
