/*
 * Runs transcodes one at a time on a single background thread and keeps sessions in a list whose
 * front entry is the current one. submit releases and removes every earlier session, then inserts
 * the new one at the front. It wakes the worker through the running monitor and starts the thread
 * on first use. The worker waits for a session and transcodes it only while its state is idle;
 * otherwise it waits for the next submission. Each TranscodeSession is the listener given to its
 * own transcoder, so state changes flow back into the session and out to its registered listeners.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.transcoder.HelixVideoTranscoder.TimeRange;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingEngine;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;

import app.media4.RtLog2;

public class TranscodeManager extends HandlerThread {


    /**
     * The chosen option is applied in releaseSession when a newer submission replaces this
     * session.
     */
    public static enum TranscodeCleanupOption {
        CLEANUP_ALL_ON_CLOSE, //the transcoder file will be destroyed when the TranscodeSession is closed regardless of wether its complete of not.
        PRESERVE_FILE_IF_COMPLETED, //preserve the file if the transcode has successfully completed
        DO_NO_CLEANUP //leave it up to the client to delete when done with the mp4 files.
    }

    public class TranscodeSession implements TranscodingListener {
        File inputFile;
        File outputFile;
        Profile profile;
        Format format;
        /**
         * Despite its name, this value is passed to setTrimRange when it is not null.
         */
        TimeRange progressListener;
        TranscodingEngine engine;
        String outputName;
        /**
         * Passed to setRotation only when it is greater than zero.
         */
        int limit;
        HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_IDLE;
        /**
         * Copy-on-write, so callbacks iterate over a snapshot while listeners are added from
         * another thread.
         */
        private List<TranscodingListener> listeners = new CopyOnWriteArrayList<>();
        TranscodeCleanupOption cleanupOption = TranscodeCleanupOption.PRESERVE_FILE_IF_COMPLETED;
        private HelixVideoTranscoder transcoder = null;

        private boolean isFinished(){

            return getState() == HelixVideoTranscoder.State.STATE_FINISHED;
        }

        public HelixVideoTranscoder.State getState() {
            // State is read and written under the session's monitor so the worker thread and
            // callback threads see each other's updates.
            synchronized (this) {
                return this.state;
            }
        }

        @Override
        public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
            RtLog2.info("RP-Transfer", "onStateChanged: State:" + state);

            TranscodeSession session = getCurrentSession();
            if(session != null) {
                // Comparing transcoders stops callbacks from an earlier, cancelled transcoder from
                // changing the current session's state. Listeners still receive every event.
                if (session.getTranscoder() != null && session.getTranscoder().equals(transcoder)) {
                    session.setState(state);
                }
            }

            for(TranscodingListener listener:listeners){
                listener.onStateChanged(state, transcoder);
            }

        }

        @Override
        public void onStateReported(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {

            RtLog2.info("RP-Transfer", "onCompleted: State:" + state);

            for(TranscodingListener listener:listeners){
                listener.onStateReported(state, transcoder);
            }
        }


        @Override
        public void onProgress(float progress, HelixVideoTranscoder transcoder) {
            for (TranscodingListener listener : listeners) {
                listener.onProgress(progress, transcoder);
            }
        }


        void releaseSession(){

            // Stays STATE_UKNOWN when no transcoder was ever created, so nothing is cancelled.
            HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;

            if(transcoder != null){
                state = getState();
            }
            // Only a transcoding or finished transcoder is cancelled.
            if(state == HelixVideoTranscoder.State.STATE_TRANSCODING || state == HelixVideoTranscoder.State.STATE_FINISHED){

                HelixVideoTranscoder transcoder = getTranscoder();
                if(transcoder != null) {
                    transcoder.cancel();
                }
            }
            switch (cleanupOption){

                case CLEANUP_ALL_ON_CLOSE:
                    // Files are deleted before the transcoder is cleared, because getOutputFiles
                    // finds the file through the transcoder.
                    deleteFiles(true);
                    setTranscoder(null);
                    break;
                case PRESERVE_FILE_IF_COMPLETED:
                    deleteFiles(false);
                    setTranscoder(null);
                    break;
                // Keeps the transcoder reference so the caller can still reach its output file.
                case DO_NO_CLEANUP:
                    break;
                default:
                    break;
            }
        }


        void setState(HelixVideoTranscoder.State state) {
            synchronized (this) {
                this.state = state;
            }
        }

        public void addListener(TranscodingListener listener){

            // Duplicates are detected with equals, so adding the same listener twice has no
            // effect.
            if(!listeners.contains(listener)){
                listeners.add(listener);
            }
        }

        void setTranscoder(HelixVideoTranscoder transcoder){

            this.transcoder = transcoder;
        }
        void deleteFiles( boolean forceDelete){

            // Example: with PRESERVE_FILE_IF_COMPLETED, a finished session gives false and keeps
            // its file, while an unfinished one is deleted.
            final boolean shouldCleanup = forceDelete || !isFinished();

            if(shouldCleanup) {
                List<File> outputFiles = getOutputFiles();
                for (File f : outputFiles) {
                    RtLog2.debug("RP-Transfer", "Deleting transcode file " + f.getAbsolutePath());
                    // The return value of delete is ignored, so a failed deletion is not reported.
                    f.delete();
                }
            }
        }

        List<File> getOutputFiles(){

            // Holds zero or one file, depending on whether a transcoder exists.
            List<File> files = new ArrayList<>();

            HelixVideoTranscoder transcoder = getTranscoder();
            if(transcoder != null) {
                File output = transcoder.getOutputFile();
                files.add(output);
            }
            return files;

        }
        public HelixVideoTranscoder getTranscoder(){
            return transcoder;
        }

    }


    private Context context;
    private static TranscodeManager instance;
    /**
     * Index 0 is the current session. Every access synchronizes on this list.
     */
    private List<TranscodeSession> sessions = new ArrayList<>();
    /**
     * The Boolean object serves as the monitor for wait and notify between submitters and the
     * worker thread.
     */
    private Boolean running = false;
    private boolean started = false;
    private String tempDirectory = "/sdcard/tmp/";


    private TranscodeManager(Context context) {
        super("TranscodeManager");

        this.context = context;
    }



    private void addSession(TranscodeSession session) {
        synchronized (sessions) {
            // The newest session goes to the front, where getCurrentSession reads it.
            sessions.add(0, session);
        }


        synchronized (running) {

            try {
                // notify needs the monitor held, which it is here. It wakes a worker blocked in
                // run.
                running.notify();
            } catch (Exception e) {

                RtLog2.errorWithCause("RP-Transfer",
                        "addTranscodeSession notify not send over",
                        e);
            }

        }

    }

    private void releaseSessions() {

        synchronized (sessions) {

            // Removes through the iterator so the list can change while it is walked.
            Iterator<TranscodeSession> sessionIter = sessions.iterator();

            while (sessionIter.hasNext()) {
                TranscodeSession s = sessionIter.next();
                s.releaseSession();

                sessionIter.remove();
            }

        }
    }

    /**
     * Lazily creates one shared instance bound to the application context.
     */
    public static synchronized TranscodeManager getInstance() {
        if (instance == null) {
            instance = new TranscodeManager(ApplicationState.getInstance()
                    .getApplicationContext());
        }

        return instance;
    }

    private void ensureStarted() {
        synchronized (this) {
            // The flag keeps start from running twice, since starting a thread a second time
            // throws IllegalThreadStateException.
            if (!started) {
                started = true;
                running = true;
                start();
            }
        }
    }

    public TranscodeSession createSession(File inputFile, File outputFile, Profile transcodeProfile, Format format, TimeRange progressListener, TranscodingEngine engine, String outputName, int limit, TranscodingListener listener){


        TranscodeSession session = new TranscodeSession();

        session.inputFile = inputFile;
        session.outputFile = outputFile;
        session.profile = transcodeProfile;
        session.format = format;
        session.engine = engine;
        session.outputName = outputName;
        session.limit = limit;
        session.progressListener = progressListener;
        if(listener != null){

            session.addListener(listener);
        }

        // Submitting releases all earlier sessions, applying each one's cleanup option.
        submit(session);

        return session;

    }

 public TranscodeSession createDefaultSession(File inputFile, File outputFile, Profile transcodeProfile,TimeRange progressListener, TranscodingListener listener){


        // Example: limit -1 means no rotation is set, and a null name means no tag.
        return createSession(inputFile, outputFile, transcodeProfile, Format.FORMAT_MP4_NON_PROGRESSIVE, progressListener, TranscodingEngine.AUTO_DETECTED, null, -1, listener);



    }

    /**
     * Stops the transcode associated with the current session.
     */
    public void stopCurrent(){

        TranscodeSession session = getCurrentSession();
        HelixVideoTranscoder transcoder = null;
        if(session != null){
            transcoder = session.getTranscoder();
        }
        if(transcoder != null){
            // Only cancels the transcoder. The session stays in the list as the current one.
            transcoder.cancel();
        }
    }

    public void submit(TranscodeSession session){

        // Old sessions are released before the new one is added, so releaseSessions cannot remove
        // the new session.
        releaseSessions();
        addSession(session);
        ensureStarted();



    }


    public TranscodeSession getCurrentSession(){

        synchronized (sessions){

            if(sessions.isEmpty()){
                return null;
            }
            else{

                TranscodeSession session = sessions.get(0);


                return session;

            }
        }
    }

    @Override
    public void run() {
        // IDLE is kept as a sentinel, so a failure without a state can be told apart below.
        HelixVideoTranscoder.State result = HelixVideoTranscoder.State.STATE_IDLE;

        boolean continueRun = false;

        synchronized (running){
            continueRun = running;
        }
        while (continueRun) {

            result = HelixVideoTranscoder.State.STATE_IDLE;
            RtLog2.debug("RP-Transfer","TranscodeManager.run()-> Starting :"+result);

            boolean exception = false;
            TranscodeSession currentSession = null;
            try {

                synchronized (running) {
                    // A while loop rather than an if, so the worker waits again after a wakeup
                    // that finds no session.
                    while (getCurrentSession() == null){
                        running.wait();

                    }
                }

                currentSession = getCurrentSession();

                //only an idle session is transcoded, otherwise wait for a new submission
                if(currentSession.getState() != HelixVideoTranscoder.State.STATE_IDLE){

                    // Unless a newer session has already arrived, waits for the next notify from
                    // addSession, then re-evaluates from the top of the loop.
                    synchronized (running){
                        // Waits only if no newer session has arrived. Otherwise it loops at once
                        // to pick up the newer one.
                        if (getCurrentSession() == currentSession) {
                            running.wait();
                        }
                        continue;//go back to the start of the loop and look at the current session again
                    }
                }

                // The session is passed as the transcoder's listener, which ties its callbacks
                // back to this session.
                HelixVideoTranscoder transcoder = HelixVideoTranscoder.create(currentSession.inputFile,
                        currentSession.outputFile,
                        currentSession.format,
                        currentSession.profile,
                        currentSession,
                        currentSession.engine,
                        context);
                currentSession.setTranscoder(transcoder);

                String outputTag = currentSession.outputName;
                if (outputTag != null) {
                    transcoder.setTag(outputTag);
                }
                int rotation = currentSession.limit;
                if (rotation > 0) {
                    transcoder.setRotation(rotation);

                }
                TimeRange range = currentSession.progressListener;
                if (range != null) {
                    transcoder.setTrimRange(range);
                }

                // On the normal path the result is only logged. The session's state comes from
                // onStateChanged callbacks.
                result = transcoder.getResultState();
                RtLog2.debug("RP-Transfer",  "TranscodeManager.run()->Transcoding finished with: " + result);
            } catch (TranscodingException e) {
                exception = true;
                // A TranscodingException carries its own failure state.
                result = e.getState();
                RtLog2.info("RP-Transfer",  "TranscodeManager.run()->Transcoding finished exception with result: " + result);
            } catch (Throwable t) {
                exception = true;

                RtLog2.info("RP-Transfer",  "TranscodeManager.run()->Transcoding finished with throwable " + "with message " + t.getMessage() + " result: " + result);

            }

            if (exception) {
                // A throwable without a state becomes STATE_FAILED. The session is then no longer
                // idle, so the loop waits for a new submission instead of retrying it.
                if (result == HelixVideoTranscoder.State.STATE_IDLE) {
                    result = HelixVideoTranscoder.State.STATE_FAILED;
                }

                if(currentSession != null) {
                    currentSession.setState(result);
                }
            }

            //re-read the running flag before the next session
            synchronized (running){
                // Re-reads the flag under its monitor before the next session is taken.
                continueRun = running;
            }
        }

        RtLog2.debug("RP-Transfer","TranscodeManager.run()-> Exiting processing transcodes :");
    }


}
