/*
 * Wraps GifEncoder2 behind a started flag. start opens a fresh writer on the stream, and addFrame
 * passes each palette frame with the current repeat, transparent colour and delay settings. finish
 * then closes the writer out. setFrameRate and setRepeat only change fields read by later addFrame
 * calls.
 */
package app.media4;

import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder
{

    protected int width;

    protected int repeat;

    protected int frameDelay;

    protected boolean started;

    protected int transparentColor;

    private GifEncoder2 en;

    public void setFrameRate(float fps)
    {
        if (fps != 0.0f)
        {
            // The delay is 100 / fps truncated: 25 fps gives 4 and 30 fps gives 3. An fps of 0
            // leaves the delay unchanged.
            frameDelay = (int) (100 / fps);
        }
    }

    public void setRepeat(int iter)
    {
        if (iter >= 0)
        {
            repeat = iter;
        }
    }

    public boolean finish()
    {
        // Returns false without touching the writer when start never succeeded.
        if (!started)
        {
            return false;
        }
        return en.finish();
    }

    public boolean start(OutputStream os)
    {
        en = new GifEncoder2();

        started = en.start(os);
        return started;
    }

    public boolean addFrame(CipherParams paletteBitmap)
    {
        if (!started)
        {
            throw new IllegalStateException("GIF encoder not started");
        }
        if (paletteBitmap == null)
        {
            throw new IllegalArgumentException("paletteBitmap must not be null");
        }

        if (!writeFrame(paletteBitmap))
        {
            return false;
        }

        return true;
    }

    private boolean writeFrame(CipherParams palett)
    {
        try
        {
            // An IOException from the writer becomes a false return instead of propagating.
            en.addFrame(palett, repeat, transparentColor, frameDelay);
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    public GifEncoder()
    {
        super();
        width = -1;
        repeat = -1;
        frameDelay = 0;
        started = false;
        transparentColor = -1;
    }
}
