/*
 * Lets the user trim a video segment by playing its source file on a TextureView and dragging a
 * range selector, then writes the chosen range back into a copy of the segment on confirmation.
 * setSegment must come first: it copies the segment and derives the file path that
 * onSurfaceTextureAvailable uses to create and synchronously prepare the MediaPlayer, after which
 * refreshRange loads the segment's bounds into the selector. The selector reports drags and taps
 * through its delegate methods, which seek or toggle playback. Meanwhile a 60 ms handler loop
 * moves the time mark and pauses at the range end. Thumbnails for the selector come from
 * ImageManager preview requests tracked by key, and willDismiss applies the range only for
 * RESULT_OK before releasing the player and surface.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.MediaTimeView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.util.URL;

import java.util.HashMap;

import app.resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;
import resources.ViewIds;

import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.MediaScanController;
import app.media4.NotificationCenter;
import app.media4.RtLog2;

public final class VideoTrimViewController extends ViewController implements View.OnClickListener, TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TimeRangeSelectorView.Delegate {
    private GestureDetector gestureDetector;
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private FixedAspectRatioLayout aspectRatioLayout = null;
    private TextureView textureView = null;
    private Surface surface = null;
    private ImageView posterView = null;
    private ImageView playOverlay = null;
    private MediaTimeView timeView = null;
    private TimeRangeSelectorView rangeSelector = null;
    /**
     * Selector bounds in microseconds as of the last drag callback; onTimeRangeChanged compares
     * against them to find which handle moved.
     */
    private long selectionStart = 0;
    private long selectionStop = 0;
    private VideoSegment segment = null;
    /**
     * Becomes true only after prepare succeeds; togglePlayback and drag seeks do nothing until
     * then.
     */
    private boolean prepared = false;
    private boolean resumeAfterDrag = false;
    /**
     * Created by startProgressUpdates and nulled by stopProgressUpdates, so a non-null value means
     * the progress loop is scheduled.
     */
    private Handler progressHandler = null;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // getCurrentPosition is in milliseconds and the selector works in microseconds, hence
            // the factor of 1000. Once the position reaches the range stop, the loop ends by
            // pausing instead of rescheduling itself.
            long mediaTime = VideoTrimViewController.this.mediaPlayer.getCurrentPosition() * 1000L;
            if (mediaTime >= VideoTrimViewController.this.rangeSelector.getTimeRangeStop()) {
                VideoTrimViewController.this.pauseAndShowControls(true);
                return;
            }
            VideoTrimViewController.this.rangeSelector.setCurrentTimeMark(mediaTime);
            VideoTrimViewController.this.progressHandler.postDelayed(VideoTrimViewController.this.progressUpdater, 60L);
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Every touch is consumed so the gesture detector sees whole sequences; a confirmed
            // single tap toggles playback.
            VideoTrimViewController.this.gestureDetector.onTouchEvent(e);
            return true;
        }
    };
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            VideoTrimViewController.this.togglePlayback();
            return true;
        }
    };
    private ImageRequestOptions thumbnailRequestOptions = new ImageRequestOptions();
    /**
     * Maps selector frame keys to in-flight thumbnail requests; entries leave on completion or
     * cancellation.
     */
    private HashMap<Object, ImageRequest> pendingThumbnails = new HashMap<>();

    public VideoTrimViewController() {
        this.thumbnailRequestOptions.setScaleMode(2);
        this.thumbnailRequestOptions.setPriority(0);
        this.thumbnailRequestOptions.setCacheEnabled(false);
    }

    private void refreshRange() {
        long maxTime;
        long min;
        long max;
        if (this.segment != null) {
            // Times are in microseconds; values within 100 ms of an end snap to it.
            maxTime = this.mediaPlayer.getDuration() * 1000L;
            long start = this.segment.getSourceStartTime() * 1000L;
            long end = (this.segment.getDuration() * 1000L) + start;
            min = Math.min(start, end);
            max = Math.max(end, min);
            // Example: a 10,000 ms file whose segment starts at 50 ms and lasts 9,950 ms gives
            // start 50,000 µs and end 10,000,000 µs; min snaps to 0 and max equals maxTime, so the
            // whole file is selected. A segment from 2,000 ms to 5,000 ms keeps 2,000,000 and
            // 5,000,000.
            if (min < 100000L || min < 0L) {
                min = 0L;
            }
            if (Math.abs(maxTime - max) < 100000L || max > maxTime) {
                max = maxTime;
            }
        } else {
            maxTime = 0L;
            min = 0L;
            max = 0L;
        }
        this.rangeSelector.setMaximumDuration(maxTime);
        this.rangeSelector.setTimeRangeStart(min);
        this.rangeSelector.setTimeRangeStop(max);
        this.timeView.setVisibility(0);
        this.timeView.setMaxTime(maxTime);
        // The time view shows the selected length, not the playback position, clamped at zero.
        this.timeView.setCurrentTime(Math.max(max - min, 0L));
    }

    private void pauseAndShowControls(boolean showHandles) {
        try {
            // pause throws IllegalStateException when the player is in a state that does not allow
            // it; the exception is ignored so the controls are still shown.
            this.mediaPlayer.pause();
        } catch (IllegalStateException e) {
        }
        this.playOverlay.setVisibility(0);
        this.timeView.setVisibility(0);
        stopProgressUpdates();
        // onTimeRangeChangeBegin passes false, so pausing at the start of a drag leaves the
        // trimmers alone; completion and taps pass true.
        if (showHandles) {
            this.rangeSelector.restoreTrimmers();
        }
    }

    private void setVideoAspectRatio(int ww, int wh) {
        float aspect = 1.0f;
        // The ratio is height over width: a 1920×1080 video gives 0.5625, which the cell ratio
        // raises to the 0.75 floor, and a zero width falls back to 1.0.
        if (ww > 0) {
            aspect = (float) wh / ww;
        }
        this.aspectRatioLayout.setAspectRatioWidth(ww);
        this.aspectRatioLayout.setAspectRatioHeight(wh);
        this.rangeSelector.setCellAspectRatio(Math.max(aspect, 0.75f));
    }

    private void togglePlayback() {
        if (!this.prepared) {
            return;
        }
        if (isMediaPlaying()) {
            pauseAndShowControls(true);
        } else {
            seekAndPlay(true);
        }
    }

    private void stopProgressUpdates() {
        if (this.progressHandler != null) {
            // Passing null removes every pending callback and message on this handler, which stops
            // the 60 ms loop even if a run is already queued.
            this.progressHandler.removeCallbacksAndMessages(null);
            this.progressHandler = null;
        }
        this.rangeSelector.setCurrentTimeMark(-1L);
    }

    private void seekToStartAndMute() {
        // Selector times are microseconds and seekTo takes milliseconds; the target is never below
        // 60 ms, so a start of 0 seeks to 60.
        int start = (int) (this.rangeSelector.getTimeRangeStart() / 1000);
        this.mediaPlayer.setVolume(0.0f, 0.0f);
        // Playing muted until the seek completes, then pausing and restoring volume, leaves the
        // player paused at the range start with no audible output. The listener removes itself so
        // later seeks do not pause playback.
        this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                VideoTrimViewController.this.mediaPlayer.pause();
                VideoTrimViewController.this.mediaPlayer.setOnSeekCompleteListener(null);
                VideoTrimViewController.this.mediaPlayer.setVolume(1.0f, 1.0f);
            }
        });
        this.mediaPlayer.start();
        this.mediaPlayer.seekTo(Math.max(start, 60));
    }

    private void applySelectionToSegment() {
        if (this.segment != null) {
            long start = this.rangeSelector.getTimeRangeStart();
            long stop = this.rangeSelector.getTimeRangeStop();
            // Converts microseconds back to milliseconds: a range of 2,000,000 to 5,000,000 µs
            // becomes a source start of 2,000 ms and a duration of 3,000 ms, written to both
            // duration fields.
            this.segment.setSourceStartTime(start / 1000);
            long duration = (stop - start) / 1000;
            this.segment.setDuration(duration);
            this.segment.setSourceDuration(duration);
        }
    }

    public void setSegment(VideoSegment aSegment) {
        // Works on a copy made by the copy constructor; getSegment returns this copy, which holds
        // the trimmed range after a RESULT_OK dismissal.
        this.segment = new VideoSegment(aSegment);
        this.videoPath = this.segment.getMediaItem().getAssetUrl().getPath();
        // With the player already prepared the selector refreshes at once; otherwise
        // onSurfaceTextureAvailable refreshes it after prepare.
        if (this.prepared) {
            refreshRange();
        }
    }

    public VideoSegment getSegment() {
        return this.segment;
    }

    @Override
    public int getModalTheme() {
        if (isTablet() || isTv()) {
            return StyleIds.modal_tablet;
        }
        return StyleIds.modal_phone;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.close_button) {
            dismiss(RESULT_CANCEL);
        } else if (id == ViewIds.action_button) {
            // RESULT_OK is the only disposition for which willDismiss writes the range back into the
            // segment.
            dismiss(RESULT_OK);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        pauseAndShowControls(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.video_trim_modal, container, false);
        view.findViewById(ViewIds.close_button).setOnClickListener(this);
        TextView titleView = (TextView) view.findViewById(ViewIds.title_text);
        titleView.setText(StringIds.trimvideo);
        Button doneButton = (Button) view.findViewById(ViewIds.action_button);
        doneButton.setText(StringIds.donecaps);
        doneButton.setVisibility(0);
        doneButton.setOnClickListener(this);
        this.aspectRatioLayout = (FixedAspectRatioLayout) view.findViewById(ViewIds.aspect_ratio_layout);
        this.posterView = (ImageView) view.findViewById(ViewIds.poster_image);
        this.posterView.setOnTouchListener(this.touchListener);
        this.textureView = (TextureView) view.findViewById(ViewIds.texture_view);
        this.textureView.setSurfaceTextureListener(this);
        this.textureView.setOnTouchListener(this.touchListener);
        this.playOverlay = (ImageView) view.findViewById(ViewIds.play_overlay);
        this.timeView = (MediaTimeView) view.findViewById(ViewIds.time_view);
        this.gestureDetector = new GestureDetector(getActivity(), this.gestureListener);
        this.rangeSelector = (TimeRangeSelectorView) view.findViewById(ViewIds.range_selector);
        this.rangeSelector.setDelegate(this);
        return view;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        RtLog2.error("RP-Application", "trimmer.onError(" + what + ", " + extra + ")");
        // Returning false makes MediaPlayer call the completion listener, so an error ends in
        // onCompletion and the paused state with controls shown.
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        this.surface = surface;
        // Needs setSegment to have run first, since the segment's dimensions and videoPath are
        // read here.
        setVideoAspectRatio(this.segment.getMediaItem().getVideoWidth(), this.segment.getMediaItem().getVideoHeight());
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setDataSource(this.videoPath);
            this.mediaPlayer.setSurface(surface);
            // prepare blocks until the file is ready; any exception is only printed, leaving
            // prepared false so taps and drag seeks do nothing.
            this.mediaPlayer.prepare();
            this.prepared = true;
            refreshRange();
            seekToStartAndMute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        setVideoAspectRatio(width, height);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // willDismiss undoes both calls by posting the matching resume notification and calling
        // exitGallery.
        MediaScanController.getInstance().enterGallery();
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
    }

    @Override
    protected void willDismiss(int disposition) {
        // Progress updates stop first so the handler loop cannot touch the player after it is
        // released below.
        stopProgressUpdates();
        if (disposition == RESULT_OK) {
            // Copies the selected range into the segment only for RESULT_OK.
            applySelectionToSegment();
        }
        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
        MediaScanController.getInstance().exitGallery();
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    private boolean isMediaPlaying() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.isPlaying();
        }
        return false;
    }

    private void startProgressUpdates() {
        // The Handler binds to the calling thread's looper; this is reached from a Runnable posted
        // on the UI thread, so the progress loop runs there.
        this.progressHandler = new Handler();
        this.rangeSelector.setCurrentTimeMark(this.mediaPlayer.getCurrentPosition() * 1000L);
        this.progressHandler.postDelayed(this.progressUpdater, 60L);
    }

    @Override
    public void onTimeRangeChangeBegin(TimeRangeSelectorView rangeSelector) {
        // Remembers whether playback was running so onTimeRangeChangeEnd can resume it. The current bounds
        // are recorded so onTimeRangeChanged can tell which handle moved.
        this.resumeAfterDrag = isMediaPlaying();
        if (this.resumeAfterDrag) {
            pauseAndShowControls(false);
        }
        this.selectionStart = rangeSelector.getTimeRangeStart();
        this.selectionStop = rangeSelector.getTimeRangeStop();
        // The play overlay stays hidden during the drag and is shown again in
        // onTimeRangeChangeEnd.
        this.playOverlay.setVisibility(8);
    }

    private void seekAndPlay(boolean showHandles) {
        int start = (int) (this.rangeSelector.getTimeRangeStart() / 1000);
        this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Unregisters itself so seeks from onTimeRangeChanged during a drag do not start
                // playback.
                VideoTrimViewController.this.mediaPlayer.setOnSeekCompleteListener(null);
                // Posting through posterView runs the view changes and start on the UI thread,
                // since views may only be changed there.
                VideoTrimViewController.this.posterView.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoTrimViewController.this.posterView.setVisibility(4);
                        VideoTrimViewController.this.textureView.setVisibility(0);
                        VideoTrimViewController.this.mediaPlayer.start();
                        VideoTrimViewController.this.playOverlay.setVisibility(8);
                        VideoTrimViewController.this.timeView.setVisibility(8);
                        VideoTrimViewController.this.startProgressUpdates();
                    }
                });
            }
        });
        // The same 60 ms floor as in seekToStartAndMute applies; when the flag is true the
        // trimmers are hidden right away, before the seek completes.
        this.mediaPlayer.seekTo(Math.max(start, 60));
        if (showHandles) {
            this.rangeSelector.hideTrimmers();
        }
    }

    private long roundToHundredMs(long stamp) {
        // Example: 1,234,567 µs is 12.35 hundreds of milliseconds, rounded to 12, giving
        // 1,200,000; 1,250,000 rounds to 13, giving 1,300,000.
        return Math.round(stamp / 100000.0) * 100000L;
    }

    @Override
    public void onTimeRangeTapped(TimeRangeSelectorView rangeSelector) {
        togglePlayback();
    }

    @Override
    public void onTimeRangeChanged(TimeRangeSelectorView rangeSelector, long start, long stop) {
        boolean changedStart = this.selectionStart != start;
        boolean changedStop = this.selectionStop != stop;
        // The start is used whenever it moved; otherwise the stop is used, even when neither
        // changed. Example: bounds going from 2,000,000/5,000,000 to 2,000,000/4,530,000 seek to
        // the stop, rounded to 4,500,000 µs, that is 4,500 ms.
        long target = (changedStart && !changedStop) || (changedStart && changedStop) ? start : stop;
        this.selectionStart = start;
        this.selectionStop = stop;
        this.timeView.setCurrentTime(Math.max(stop - start, 0L));
        if (this.prepared) {
            this.mediaPlayer.seekTo((int) (roundToHundredMs(target) / 1000));
        }
    }

    @Override
    public void onTimeRangeChangeEnd(TimeRangeSelectorView rangeSelector) {
        this.playOverlay.setVisibility(0);
        if (this.resumeAfterDrag) {
            this.resumeAfterDrag = false;
            // Playback resumes from the new range start, and false leaves the trimmers visible
            // after the drag.
            seekAndPlay(false);
        }
    }

    @Override
    public void requestFrame(TimeRangeSelectorView rangeSelector, final Object key, long timeStamp, int width, int height) {
        long timeStamp2 = roundToHundredMs(timeStamp);
        ImageManager imageManager = ImageManager.getInstance();
        // A sample size of 3 is chosen when the selector is zoomed in or the file is shorter than
        // 10,000,000 µs (10 s); otherwise 2.
        int sampledSize = rangeSelector.getZoomFactor() > 1.0f || rangeSelector.getMaximumDuration() < 10000000 ? 3 : 2;
        URL url = imageManager.getPreviewUrl(this.videoPath, timeStamp2, sampledSize);
        final Activity activity = getActivity();
        ImageRequest imageRequest = imageManager.load(url, width, height, 2, this.thumbnailRequestOptions, new ImageRequestListener() {
            @Override
            public void imageRequestDidComplete(ImageRequest imageRequest2, final DecodedImage image, Throwable error) {
                // Running on the UI thread keeps pendingThumbnails and the selector on one thread;
                // a failed request delivers a null bitmap to putFrame.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap frame = image != null ? image.getBitmap() : null;
                        VideoTrimViewController.this.pendingThumbnails.remove(key);
                        VideoTrimViewController.this.rangeSelector.putFrame(key, frame);
                    }
                });
            }
        });
        this.pendingThumbnails.put(key, imageRequest);
    }

    @Override
    public void cancelFrameRequest(TimeRangeSelectorView rangeSelector, Object key) {
        // The completion handler does not check pendingThumbnails, so if this request still
        // completes, it delivers its frame to the selector.
        ImageRequest request = this.pendingThumbnails.remove(key);
        if (request != null) {
            ImageManager.getInstance().submit(request);
        }
    }
}
