/*
 * Moves render commands onto the composition thread. Each send method wraps its arguments in a
 * Message with an integer code. handleMessage, running on the looper this handler was created on,
 * routes each code to the matching CompositionThread method. Only a weak reference to the thread
 * is kept, and a command's exceptions are logged and swallowed so the looper keeps running.
 * waitAndQuit lets selected pending work drain before posting the shutdown code.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;

import java.lang.ref.WeakReference;

import app.media4.PositionListener;
import app.media4.RtLog2;

public class RenderHandler extends Handler {
    /**
     * Weak, so queued messages do not keep the thread object reachable.
     */
    private WeakReference<CompositionThread> threadRef;

    /**
     * Uses Handler's implicit no-argument constructor, so it must be created on a thread that has
     * prepared a looper, as CompositionThread.run does.
     */
    public RenderHandler(CompositionThread thread) {
        threadRef = new WeakReference<>(thread);
    }

    /**
     * The slot travels in arg1. Code 16 is routed to extractPhotoAt.
     */
    public void sendPhotoIndex(int slot) {
        sendMessage(obtainMessage(16, slot, 0));
    }

    public void sendPhotoExtract(PhotoExtractor task) {
        sendMessage(obtainMessage(12, task));
    }

    /**
     * Code 2 is routed to setSections. sendSectionsOnce builds the same update under code 13,
     * which goes to applySections instead.
     */
    public void sendSections(long timeUs, boolean show, boolean hide, VisualTrackSection start, VisualTrackSection end) {
        CompositionThread.SectionUpdate update = new CompositionThread.SectionUpdate(timeUs, show, hide, start, end);
        sendMessage(obtainMessage(2, update));
    }

    public void sendFilter(RealTimesFilter filter) {
        sendMessage(obtainMessage(18, filter));
    }

    /**
     * Overlay and label share code 19, so both arrive at setOverlay as a plain Object.
     */
    public void sendOverlay(Object overlay) {
        sendMessage(obtainMessage(19, overlay));
    }

    public void sendOverlayLabel(String label) {
        sendMessage(obtainMessage(19, label));
    }

    public void sendSourceUpdate(PositionListener source, long timeUs) {
        CompositionThread.SourceUpdate update = new CompositionThread.SourceUpdate(source, timeUs);
        sendMessage(obtainMessage(10, update));
    }

    public void sendEncoderFinish(RTEncoder encoder) {
        sendMessage(obtainMessage(15, encoder));
    }

    /**
     * The boolean is encoded as arg1 of 1 or 0, and setVisible treats any non-zero value as
     * visible.
     */
    public void sendVisible(boolean visible) {
        sendMessage(obtainMessage(17, visible ? 1 : 0, 0));
    }

    /**
     * Code 7 is routed to releaseSurface. Thread shutdown is code 3, sent by waitAndQuit.
     */
    public void sendRelease() {
        sendMessage(obtainMessage(7));
    }

    public void sendSectionsOnce(long timeUs, boolean show, boolean hide, VisualTrackSection start, VisualTrackSection end) {
        CompositionThread.SectionUpdate update = new CompositionThread.SectionUpdate(timeUs, show, hide, start, end);
        sendMessage(obtainMessage(13, update));
    }

    public void sendTransition(RealTimesTransition transition) {
        sendMessage(obtainMessage(20, transition));
    }

    public void sendSurfaceCreated() {
        sendMessage(obtainMessage(0));
    }

    @Override
    public void handleMessage(Message msg) {

        int what = msg.what;
        CompositionThread thread = threadRef.get();
        // The thread object has been collected, so the message is discarded.
        if (thread == null) {
            RtLog2.warn("RP-RT-Engine", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        try {
            switch (what) {
                // Code 1 expects width in arg1 and height in arg2.
                case 1:
                    thread.onSurfaceChanged(msg.arg1, msg.arg2);
                    break;
                case 0:
                    thread.onSurfaceCreated();
                    break;
                case 3:
                    thread.onShutdown();
                    break;
                case 2:
                    thread.setSections((CompositionThread.SectionUpdate) msg.obj);
                    break;
                case 13:
                    thread.applySections((CompositionThread.SectionUpdate) msg.obj);
                    break;
                case 7:
                    thread.releaseSurface();
                    break;
                case 18:
                    thread.setFilter((RealTimesFilter) msg.obj);
                    break;
                case 20:
                    thread.setTransition((RealTimesTransition) msg.obj);
                    break;
                case 12:
                    thread.extractPhoto((PhotoExtractor) msg.obj);
                    break;
                case 15:
                    thread.finishEncoder((RTEncoder) msg.obj);
                    break;
                case 19:
                    thread.setOverlay(msg.obj);
                    break;
                case 10:
                    thread.applySource((CompositionThread.SourceUpdate) msg.obj);
                    break;
                case 16:
                    thread.extractPhotoAt(msg.arg1);
                    break;
                case 17:
                    thread.setVisible(msg.arg1);
                    break;
                // Unknown codes throw, but the catch below logs them instead of letting them reach
                // the looper.
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        } catch (Throwable t) {
            RtLog2.error("RP-RT-Engine", "Error while processing compositionThread message: " + what);
            RtLog2.errorWithCause("RP-RT-Engine", "compositionThread error: ", t);
        }
    }

    /**
     * Called from another thread. While any of codes 7, 2, 13, 17, 19, 18, 12 or 16 is still
     * queued, it polls every 50 ms, giving up after about 2500 ms. Codes 0, 10, 15 and 20 are not
     * checked.
     */
    public void waitAndQuit() {
        long start = System.currentTimeMillis();
        do {
            if (hasMessages(7) ||
                    hasMessages(2) ||
                    hasMessages(13) ||
                    hasMessages(17) ||
                    hasMessages(19) ||
                    hasMessages(18) ||
                    hasMessages(12) ||
                    hasMessages(16)) {
                RtLog2.debug("RP-RT-Engine", "Waiting to send compositionThread shutdown...");
            } else {
                break;
            }
            try {
                Thread.sleep(50);
                long tookFinish = Math.abs(System.currentTimeMillis() - start);
                if (tookFinish > 2500) {
                    RtLog2.error("RP-RT-Engine", "Error while waiting for compositionThread shutdown request!");
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);
        // Posted whether or not the wait above timed out.
        sendMessage(obtainMessage(3));
    }
}
