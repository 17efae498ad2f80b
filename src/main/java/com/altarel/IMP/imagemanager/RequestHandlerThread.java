/*
 * Runs a low-priority looper thread that cancels the image requests posted to it and quits its
 * looper when asked, so callers hand the cancel off instead of running it themselves. The handler
 * exists only after onLooperPrepared, so enqueue and requestQuit need the thread started and its
 * looper ready first.
 */
package com.altarel.IMP.imagemanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

final class RequestHandlerThread extends HandlerThread implements Handler.Callback
{
    private Handler handler;

    public RequestHandlerThread()
    {
        super("IRC");
        setPriority(Thread.MIN_PRIORITY);
    }

    public void requestQuit()
    {
        handler.sendMessage(handler.obtainMessage(MSG_QUIT));
    }

    public void enqueue(ImageRequest request)
    {
        if (request != null)
        {
            handler.sendMessage(handler.obtainMessage(MSG_REQUEST, request));
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        switch (message.what)
        {
            case MSG_QUIT:
                quit();
                return true;
            case MSG_REQUEST:
                ImageRequest request = (ImageRequest)message.obj;
                // The cancel runs here on this thread, including any call it makes to the
                // request's fetcher.
                request.cancel();
                return true;
        }
        return false;
    }

    @Override
    protected void onLooperPrepared()
    {
        handler = new Handler(getLooper(), this);
    }

    private static final int MSG_QUIT = 1;
    private static final int MSG_REQUEST = 0;
}
