package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.CompositionTrackSection;
import com.altarel.IMP.realtimes.compositor.OverlayTransitionsTrack;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VideoEncoder;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;

import app.media4.ColorTransitionRenderer;
import app.media4.ConfettiRenderer;
import app.media4.HeartsEffect;
import app.media4.RtLog2;
import app.media4.MultiEffectRenderer;
import app.media4.Renderer;
import app.media4.TextureRegion;
import app.media4.TransitionRenderer;
import app.media4.TransitionRenderer2;
import app.media4.TransitionWindow;

/**
 * EglVisualSurface handles rendering of visual tracks into a composite output.
 * This class is responsible for choosing the proper shaders to use for rendering
 * the two input textures (left side and right side) given the status of the transition, 
 * rendering the transitional motion-keyframe-based animations for photos, and scaling & cropping 
 * the frames to match the output orientation.
 */
public class EglVisualSurface {

    private static final String TAG = "RP-RT-Engine";

    private static final String LOG_CATEGORY = "VSFC";

    /** The viewport listener */
    private ViewportListener viewportListener;

    /** The video encoder */
    private VideoEncoder encoder;

    /** The EGL surface */
    private EglWindowSurface2 eglSurface;

    /** The texture rendering support */
    private TransitionRenderer2 renderer;

    /** The transition track */
    private TransitionTrack timeline;

    /** The overlay transition track */
    private OverlayTransitionsTrack overlayTrack;

    /** The current overlay effect renderer */
    private Renderer overlayEffect;

    //
    // Two main compositing layers, with texture coordinate transforms
    //

    /** Texture front */
    private SurfaceTexture frontTexture;

    /** Texture back */
    private SurfaceTexture backTexture;

    private int frontTextureId;

    private int backTextureId;

    private int frontTextureIndex;

    private int backTextureIndex;

    /** Number of frames consumed from the front texture. */
    private long frontFrameCount;

    /** Number of frames consumed from the back texture. */
    private long backFrameCount;

    // Viewport rectangles
    public class Viewport {

        public VisualTrackSection section;
        public boolean valid;
        public int left;
        public int top;
        public int width;
        public int height;
        public float scaleX;
        public float scaleY;
        public float cropX;
        public float cropY;
        public int[] textureCoords;

        public Viewport() {
            textureCoords = new int[] { 0, 0, 0, 0};
            valid = false;
        }

        public void invalidate() {
            valid = false;
        }

        /**
         * "right" and "bottom" are stored as width and height. textureCoords mirrors left, top,
         * width, height.
         */
        public void set(VisualTrackSection section, int left, int top, int right, int bottom, float scaleX, float scaleY, float cropX, float cropY) {
            this.section = section;
            this.left = left;
            this.top = top;
            this.width = right;
            this.height = bottom;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.cropX = cropX;
            this.cropY = cropY;
            textureCoords[0] = left;
            textureCoords[1] = top;
            textureCoords[2] = right;
            textureCoords[3] = bottom;
            valid = true;
        }
    }

    /** Front photo animation */
    private PhotoAnimation frontAnimation;

    /** Back photo animation */
    private PhotoAnimation backAnimation;

    /** Texture id for watermark (-1 for none) */
    private int watermarkTexture = -1;

    private PhotoExtractor.Scaling scaling = PhotoExtractor.Scaling.aspectFit;

    public enum AutoScaling {
        aspectFillScreen, aspectFill43Box, none;

        /**
         * none maps to 0, aspectFill43Box to 1 and aspectFillScreen to 2.
         */
        public int toCode() {
            int code;
            switch (this) {
              case aspectFill43Box:
                code = 1;
                break;
              case aspectFillScreen:
                code = 2;
                break;
              default:
                code = 0;
                break;
            }
            return code;
        }
    }

    private AutoScaling autoScaling = AutoScaling.none;

    private float baseScale;

    private float autoScaleFactor = 1;

    private float currentScale = 1;

    private int offsetX = 0;

    private int offsetY = 0;

    /** Start of scaling in animation */
    private long scaleInStart;

    /** End of scaling in animation */
    private long scaleInEnd;

    /** Start of scaling out animation */
    private long scaleOutStart;

    /** End of scaling out animation */
    private long scaleOutEnd;

    /**
     * Maximum OpenGL viewport dimensions, queried on first draw.
     */
    private int viewportWidth = -1;
    private int viewportHeight = -1;

    /**
     * Custom user-applied scale of the display context.
     * 1.0 (default) is no change.
     */
    private float userScale = 1f;

    private boolean autoScalingSuppressed;

    private boolean rotatedToPortrait; //< For use when autoscaling behavior affected by orientation changes

    /** Front viewport */
    private Viewport frontViewport = new Viewport();

    /** Back viewport */
    private Viewport backViewport = new Viewport();

    /**
     * The transition section active at the current time.
     */
    private CompositionTrackSection transitionSource;

    /**
     * The next time to refresh the transition section.
     */
    private long nextRefreshTime;

    /**
     * Set when rendering into the encoder surface; the watermark is then
     * drawn into the rendered frame.
     */
    private boolean encoderMode;

    int surfaceWidth;
    int surfaceHeight;
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;
    private long watermarkTime;
    private int watermarkWidth;
    private int watermarkHeight;
    private Viewport watermarkViewport;
    private CompositionThread.SectionUpdate lastFrame;

    /**
     * Construct an object for rendering transitions
     * given an EGL surface and target size.
     * 
     * @param surface EGL surface
     * @param width Width of the target surface
     * @param height Height of the target surface
     * @param track Transition track to render
     * @param profile Output profile
     * @param viewportListener Listener notified of viewport changes
     */
    public EglVisualSurface(EglWindowSurface surface, int width, int height, TransitionTrack track,
                            HelixVideoTranscoder.Profile profile, ViewportListener viewportListener) {
        eglSurface = surface;
        encoderMode = false;
        this.viewportListener = viewportListener;

        // init issues GL calls, so the EGL context must be current. The renderer stays null until
        // setRenderer.
        init(width, height, track, profile);
    }

    public EglVisualSurface(EglWindowSurface surface, VideoEncoder mEncoder, int width, int height, TransitionTrack track,
                            HelixVideoTranscoder.Profile profile) {
        eglSurface = surface;
        this.encoder = mEncoder;
        encoderMode = true;
        viewportListener = null;

        init(width, height, track, profile);
    }

    private void init(int width, int height, TransitionTrack track, HelixVideoTranscoder.Profile profile) {

        surfaceWidth  = width;
        surfaceHeight = height;

        // Save track
        timeline = track;

        // Overlay track
        initOverlay();

        // Initialized transition tracking used to determine if a refresh is needed on each frame.
        transitionSource = timeline.transitionSectionAt(0);
        // Primes transition tracking for time 0 so the first drawFrame has a source.
        nextRefreshTime = timeline.nextBoundary(0);

        // Create the scalers
        frontAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        backAnimation  = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        // Starts from aspect-fit, the initial scaling mode.
        baseScale = PhotoExtractor.computeScale(scaling,
                                                frontAnimation.getViewWidth(), frontAnimation.getViewHeight(),
                                                surfaceWidth, surfaceHeight);
        autoScalingSuppressed = false;
        rotatedToPortrait = false;
        updateAutoScale();

        // Setup OpenGL blending for premultiplied alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // Sources are composited as premultiplied: colour already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void initOverlay() {
        overlayTrack = OverlayTransitionsTrack.fromTrack(timeline);
    }

    private void updateViewport() {

        if (viewportListener != null) {

            // When both viewports are valid, the taller one is reported, and a tie reports the
            // back one.
            if (frontViewport.valid && backViewport.valid) {

                // Report the viewport of the tallest section
                if (frontViewport.height > backViewport.height) {
                    viewportListener.onViewportChanged(frontViewport);
                } else {
                    viewportListener.onViewportChanged(backViewport);
                }
            } else if (frontViewport.valid) {

                viewportListener.onViewportChanged(frontViewport);
            } else if (backViewport.valid) {

                viewportListener.onViewportChanged(backViewport);
            } else {
                RtLog2.error(TAG, "Warning! Viewport update failed!");
            }
        }
    }

    private void updateAutoScale() {
        float frontScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,
                                                       frontAnimation.getViewWidth(), frontAnimation.getViewHeight(),
                                                       surfaceWidth, surfaceHeight);
        float thisScale;
        switch (autoScaling) {
          case aspectFill43Box: { //< fit to a 4:3 target box and then fill that out
                int targetHeight = frontAnimation.getViewHeight();
                // Builds a 4:3 box from the view height: 720 gives a width of (int)960.
                int targetWidth  = (int)(targetHeight * 4.0f/3.0f);
                thisScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit,
                                                        targetWidth, targetHeight,
                                                        surfaceWidth, surfaceHeight);
            }
            break;
          case aspectFillScreen:
            thisScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill,
                                                    frontAnimation.getViewWidth(), frontAnimation.getViewHeight(),
                                                    surfaceWidth, surfaceHeight);
            break;
          default:
            thisScale     = frontScale;
            break;
        }

        // The factor is relative to aspect-fit, so it is exactly 1 for AutoScaling.none. If the
        // chosen mode gives 1.0 and aspect-fit gives 0.5, the factor is 2, and updateScaleFactor
        // ramps up to it.
        autoScaleFactor = thisScale / frontScale;
    }

    private void updateTransitionEffect() {

        // Set of supported transitions
        switch (overlayTrack.getTransition()) {

          case HEARTS:
            // updateTransitionEffect runs on every drawFrame. The instanceof checks keep an effect
            // of the right type alive instead of recreating it each frame.
            if (!(overlayEffect instanceof HeartsEffect)) {
                setTransitionEffect(
                        new HeartsEffect(ApplicationState.getInstance().getApplicationContext()));
            }
            break;

          case PARTY:
            if (!(overlayEffect instanceof ColorTransitionRenderer)) {
                setTransitionEffect(new ColorTransitionRenderer());
            }
            break;

          case BIRTHDAY:
            if (!(overlayEffect instanceof ConfettiRenderer)) {
                setTransitionEffect(
                        new ConfettiRenderer(ApplicationState.getInstance().getApplicationContext()));
            }
            break;

          case MEMORIES:
            if (!(overlayEffect instanceof MultiEffectRenderer)) {
                setTransitionEffect(
                        new MultiEffectRenderer(ApplicationState.getInstance().getApplicationContext()));
            }
            break;

          case COMIC:
            if (!(overlayEffect instanceof TransitionRenderer)) {
                setTransitionEffect(new TransitionRenderer(
                        ApplicationState.getInstance().getApplicationContext()));
            }
            break;

          // Any transition without an overlay closes the current effect.
          default:
            if (overlayEffect != null) {
                setTransitionEffect(null);
            }
            break;
        }
    }

    private Viewport computeViewport(VisualTrackSection section,
                                     boolean left,
                                     boolean transitioning,
                                     boolean isPortrait,
                                     PhotoAnimation animation) {

        // Portrait photos fill the animation view, and everything else fits. Videos always arrive
        // with isPortrait false.
        PhotoExtractor.Scaling scaling_ = isPortrait ? PhotoExtractor.Scaling.aspectFill
                : PhotoExtractor.Scaling.aspectFit;
        float aspectScale = PhotoExtractor.computeScale(scaling_,
                                                        section.getWidth(), section.getHeight(),
                                                        animation.getViewWidth(),
                                                        animation.getViewHeight());
        // Combined zoom: user 1, current 1.25 and base 0.5 give 0.625.
        float assetScale  = userScale * currentScale * baseScale;

        // drawSection passes noSkip as "transitioning". Such draws use an unscaled size centred in
        // the animation view instead of the surface.
        float scale = transitioning ? 1 : assetScale * aspectScale;
        int w = (int) (section.getWidth()  * scale);
        int h = (int) (section.getHeight() * scale);
        float xScale = 1;
        float yScale = 1;
        // The GL viewport may not exceed GL_MAX_VIEWPORT_DIMS. The size is clamped, and the
        // overflow is carried as xScale/yScale, which drawSection multiplies into the photo region
        // scale. With w=5000 and a limit of 4096, xScale≈1.22 and w=4096. queryViewport must have
        // run first, because with -1 limits every size would count as overflowing.
        if (w > viewportWidth) {
            xScale = (float) w / viewportWidth;
            w = viewportWidth;
        }
        if (h > viewportHeight) {
            yScale = (float) h / viewportHeight;
            h = viewportHeight;
        }
        int x, y;
        if (!transitioning) {
            // Centres the section on the surface, shifted by the user pan. A surface of 1080 and
            // w=1200 gives x = offsetX - 60.
            x = offsetX + (surfaceWidth  - w)/2;
            y = offsetY + (surfaceHeight - h)/2;
        } else {
            x = offsetX + (animation.getViewWidth()  - w)/2;
            y = offsetY + (animation.getViewHeight() - h)/2;
        }

        // The crop factor is surface size over viewport size: a surface of 1080 with w=1440 gives
        // 0.75. It is fed to getFrameTransform for photos.
        float cropX = (float) surfaceWidth  / (float) w;
        float cropY = (float) surfaceHeight / (float) h;
        if (left) {
            frontViewport.set(section, x, y, w, h, xScale, yScale, cropX, cropY);
            frontAnimation.resetScale();
            updateViewport();
            return frontViewport;
        } else {
            backViewport.set(section, x, y, w, h, xScale, yScale, cropX, cropY);
            backAnimation.resetScale();
            updateViewport();
            return backViewport;
        }
    }

    /**
     * Draw the watermark at the configured position (bottom right by default).
     */
    private void drawWatermark() {

        // Created once and covers the whole surface. Only the GL viewport positions the watermark.
        if (watermarkViewport == null) {
            watermarkViewport = new Viewport();
            watermarkViewport.set(null, 0, 0, surfaceWidth, surfaceHeight, 1, 1, 1, 1);
        }

        StoryPlayer.StoryWatermarkPosition position = watermarkPosition != null ?
                watermarkPosition : StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;

        int x = 0;
        int y = 0;
        // The GL viewport origin is bottom-left, so y=0 is the bottom edge. TOP positions use
        // surfaceHeight - watermarkHeight. Any other position, including BOTTOM_LEFT, stays at
        // 0,0.
        switch (position) {
            case BOTTOM_CENTER:
                x = (surfaceWidth - watermarkWidth) / 2;
                break;
            case BOTTOM_RIGHT:
                x = surfaceWidth - watermarkWidth;
                break;
            case TOP_RIGHT:
                x = surfaceWidth - watermarkWidth;
                y = surfaceHeight - watermarkHeight;
                break;
            case TOP_CENTER:
                x = (surfaceWidth - watermarkWidth) / 2;
                y = surfaceHeight - watermarkHeight;
                break;
            case TOP_LEFT:
                y = surfaceHeight - watermarkHeight;
                break;
            default:
                break;
        }

        GLES20.glViewport(x, y, watermarkWidth, watermarkHeight);

        renderer.renderFrame(watermarkTexture,
                watermarkViewport.textureCoords,
                0, 0, surfaceWidth, surfaceHeight,
                true /* fadeout */,
                1f /* alpha */,
                1, /* index */
                0, /* layer */
                1, 1,
                true /* hasTransition */
        );

        // Restores the full-surface viewport that later draws expect.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    /**
     * Update scale factor
     * 
     * @param time The time, in milliseconds
     */
    private void updateScaleFactor(long time) {

        // Save current scale
        float scale = currentScale;

        // Compute frame scale
        if (autoScaling != AutoScaling.none &&
            !autoScalingSuppressed &&
            surfaceHeight > surfaceWidth)
        {
            // Scale in, hold, then scale out
            float alpha = 1;
            // The zoom runs in three phases. Alpha ramps 0 to 1 across the 1000 ms scale-in window
            // and 1 to 0 across the scale-out window. Before scale-in and after scale-out it is 0,
            // and between the two windows it stays 1 (hold). With scaleInStart=2500, time 3000
            // gives alpha 0.5.
            if ((time >= scaleInStart) && (time <= scaleInEnd)) {
                alpha = (time - scaleInStart) / 1000.0f;
            } else if ((time >= scaleOutStart) && (time <= scaleOutEnd)) {
                alpha = (scaleOutEnd - time) / 1000.0f;
            } else if ((time <= scaleInEnd) || (time >= scaleOutStart)) {
                alpha = 0;
            }
            // Interpolates between no zoom and the full auto-scale factor. A factor of 1.5 at
            // alpha 0.5 gives 1.25.
            currentScale = (float) (alpha * (autoScaleFactor - 1.0) + 1.0);
        } else if (autoScaling != AutoScaling.none &&
                   !autoScalingSuppressed &&
                   surfaceHeight > surfaceWidth &&
                   time >= scaleInStart && time <= scaleOutEnd) {
            currentScale = autoScaleFactor;
        } else {
            // Landscape surfaces, AutoScaling.none, or suppressed auto-scaling always render at
            // scale 1 here.
            currentScale = 1;
        }

        // A changed scale invalidates both viewports, so the next drawSection recomputes them from
        // the new currentScale.
        if (scale != currentScale) {
            frontViewport.invalidate();
            backViewport.invalidate();
        }
    }

    /**
     * Draw overlay effect for timeline at the specified time.
     *
     * @param time     The current timeline position
     * @param front    Render front side?
     */
    private void drawTransition(long time, boolean front) {

        // Check for active effect
        TransitionWindow section = overlayTrack.get(time);
        if ((section == null) || (overlayEffect == null))
            return;

        // Select viewport
        Viewport viewport = front ? frontViewport : backViewport;

        // Configure blend for non-premultiplied effect
        GLES20.glEnable(GLES20.GL_BLEND);
        // Overlay effects output non-premultiplied colour, so the blend is switched for them only.
        // It is then restored to the premultiplied mode that init and every section draw rely on.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Render the effect for the specified time.
        overlayEffect.render(section, time, viewport);

        // Restore premultiplied blend
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Composite two visual track sections and swap the result to the surface.
     *
     * @param targetTime          Current time, in milliseconds.
     * @param refreshFront        Do we need to refresh the front texture?
     * @param refreshBack         Do we need to refresh the back texture?
     * @param frontSection        New frame for front
     * @param backSection         New frame for back
     * @param noSkip              Set when drawing the last precalculated frame and skipping draws
     *                            doesn't make sense.
     */
    private void drawFrame(long targetTime,
                           boolean refreshFront,
                           boolean refreshBack,
                           VisualTrackSection frontSection,
                           VisualTrackSection backSection,
                           boolean noSkip)
    {
        // The transition section is looked up again only when a boundary is crossed. resetTime and
        // invalidate set nextRefreshTime to -1, which forces a lookup on the next draw.
        if (targetTime >= nextRefreshTime) {
            nextRefreshTime = timeline.nextBoundary(targetTime);
            transitionSource = timeline.transitionSectionAt(targetTime);
        }

        // If there is no transition source, there is no source at all.  Cannot render anything.
        if (transitionSource == null) {
            return;
        }

        updateScaleFactor(targetTime);

        // All GL work and buffer swaps run under CompositionEngine.instanceLock. setFilter,
        // setTransition, dropFrames and clearSurface take the same lock.
        synchronized (CompositionEngine.instanceLock) {

            // Notify the encoder of the new frame in encoder-mode.
            if (encoderMode) {
                encoder.queueFrame();
            }

            // Set swap interval to auto-sync
            eglSurface.setSwapInterval(true);

            // If viewport is not set, query the OpenGL context
            if ((viewportWidth < 0) || (viewportHeight < 0)) {
                queryViewport();
            }

            // Get the currently active transition
            RealTimesTransition transition = transitionSource.getTransition();
            updateTransitionEffect();
            // PASS_THROUGH leaves the renderer's current transition untouched.
            boolean normalDraw = (transition == RealTimesTransition.PASS_THROUGH);

            // Update current filter and effects
            if (!normalDraw && renderer.getTransition() != transition) {
                renderer.setTransition(transition);
            }

            // Get the layer index of the current render.
            int transitionLayer = transitionSource.getLayer();

            // Clear the surface and prepare for rendering
            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Update the primary or secondary texture
            boolean left = transitionSource.getSide() == 0;

            // For fade transitions only one side is drawn; the other side's texture is
            // only advanced if needed
            if (transition.isFadeTransition()) {

                // Pass-through draws at full progress, and other fade transitions use the
                // section's progress.
                float progress = 1f;
                if (transition != RealTimesTransition.PASS_THROUGH) {
                    progress = transitionSource.progressAt(targetTime);
                }
                boolean refresh = left ? refreshFront : refreshBack;

                boolean fadeOut = transition != RealTimesTransition.ALPHA_FADE_OUT;

                VisualTrackSection section = left ? frontSection : backSection;
                drawSection(left, refresh, fadeOut,
                            section, targetTime, progress, noSkip, transitionLayer);

                // Check if the other texture needs to be refreshed.
                if (left && refreshBack || !left && refreshFront) {
                    boolean secondRefresh = !left;
                    boolean isVideo = left ? backSection.isVideo() : frontSection.isVideo();
                    updateTexture(secondRefresh, isVideo);
                }

            } else {

                float progress = transitionSource.progressAt(targetTime);

                // Draw the active side
                {
                    boolean refresh = left ? refreshFront : refreshBack;
                    VisualTrackSection section = left ? frontSection : backSection;
                    // The active side is drawn with fadeOut false and the other side with fadeOut
                    // true. Both use the same progress.
                    drawSection(left, refresh, false,
                                section, targetTime, progress, noSkip, transitionLayer);
                }

                // Draw the other side
                {
                    boolean refresh = left ? refreshBack : refreshFront;
                    VisualTrackSection section = left ? backSection : frontSection;
                    drawSection(!left, refresh, true,
                                section, targetTime, progress, noSkip, transitionLayer);
                }
            }

            // Draw overlay transition if active
            drawTransition(targetTime, left);

            // Display watermark if needed
            if (encoderMode) {
                if (watermarkTexture != -1 && targetTime < watermarkTime) { //< NB: draw this after all others (incl 2nd section)
                    drawWatermark();
                }

                // Presentation time is the target time times 1,000,000: 40 gives 40,000,000.
                eglSurface.setPresentationTime(1000 * 1000 * targetTime);
            }

            eglSurface.swapBuffers2();
        }
    }

    /**
     * Set the overlay rendering effect.
     *
     * @param effect     The overlay effect to render, or null for none.
     */
    private void setTransitionEffect(Renderer effect) {

        // Stop current overlay
        if (overlayEffect != null) {
            // The old effect is closed before being replaced, and a null argument just closes it.
            overlayEffect.close();
        }

        // Start new overlay
        overlayEffect = effect;
    }

    /**
     * Update front or back surface texture.
     *
     * @param front      Update front texture?
     * @param isVideo    Video section?
     */
    private void updateTexture(boolean front, boolean isVideo) {

        if (front) {

            // Latch next video frame
            if (isVideo) {
                frontTexture.updateTexImage();
            }

            ++frontFrameCount;
        } else {

            // Latch next video frame
            if (isVideo) {
                backTexture.updateTexImage();
            }

            ++backFrameCount;
        }
    }

    /**
     * Draw a single section
     * 
     * @param front Drawing front or back?
     * @param refresh Must refresh the texture?
     * @param fadeOut Is the section fading out?
     * @param section TrackSection to draw
     * @param time Target time, in milliseconds
     * @param alpha Alpha for section
     * @param noSkip Indicates that we should update the frame even if we haven't been asked to
     *               because it has changed due to going from an GL animation to the static version.
     * @param layer The transition layer.
     */
    private void drawSection(boolean front,
                             boolean refresh,
                             boolean fadeOut,
                             VisualTrackSection section,
                             long time,
                             float alpha,
                             boolean noSkip,
                             int layer)
    {
        SurfaceTexture texture = front ? frontTexture : backTexture;
        int textureId          = front ? frontTextureId : backTextureId;
        int textureIndex       = front ? frontTextureIndex : backTextureIndex;
        PhotoAnimation animation = front ? frontAnimation : backAnimation;
        Viewport vp = front ? frontViewport : backViewport;

        // Refresh textures and update index
        if (refresh) {
            updateTexture(front, section.isVideo());
        } else if (section == null) {
            // Without a refresh, a null section is skipped and nothing is drawn for that side.
            RtLog2.debug(TAG, LOG_CATEGORY + ": Trying to draw unloaded TrackSection. Skipping.");
            return;
        }

        // Setup animation
        PhotoTrackSection photo = null;

        boolean isPortrait = false;
        if (section.isPhoto()) {
            photo = (PhotoTrackSection)section;
            // A photo that is not yet animating starts its animation, and its viewport is
            // recomputed for its orientation.
            if (!animation.isAnimating(photo)) {
                animation.start(photo);
                vp.invalidate();
            }

            isPortrait = photo.isPortrait();
        } else {
            // Videos keep their viewport only while the same section object is drawn, because the
            // check compares identity.
            if (vp.section != section) {
                vp.invalidate();
            }
        }

        if (!vp.valid) {
            vp = computeViewport(section, front, noSkip, isPortrait, animation);
        }

        GLES20.glViewport(vp.left, vp.top, vp.width, vp.height);

        // Check section type
        if (section.isVideo())
        {

            // Draw current frame
            renderer.renderExternalFrame(texture, textureId,
                                         vp.textureCoords,
                                         fadeOut, alpha, section.getTrackIndex(),
                                         layer, section.hasTransition());
        }
        else if (section.isPhoto())
        {
            // Animated photo
            TextureRegion region;
            if (front) {
                region = frontAnimation.getFrameTransform(
                        photo, time, vp.cropX, vp.cropY);
            } else {
                region = backAnimation.getFrameTransform(
                        photo, time, vp.cropX, vp.cropY);
            }

            // noSkip draws the whole animation view with unit scale and ignores the motion region.
            if (noSkip) {
                renderer.renderFrame(textureIndex, vp.textureCoords,
                                     0, 0,
                                     animation.getViewWidth(), animation.getViewHeight(),
                                     fadeOut, alpha, section.getTrackIndex(),
                                     layer,
                                     1f, 1f, section.hasTransition());
            } else {
                renderer.renderFrame(textureIndex, vp.textureCoords,
                                     region.x, region.y, region.width, region.height,
                                     fadeOut, alpha, section.getTrackIndex(),
                                     layer,
                                     region.scaleX*vp.scaleX, region.scaleY*vp.scaleY,
                                     section.hasTransition());
            }
        }
        else
        {
            // An unsupported/unknown section
            throw new RuntimeException("Cannot handle visual section of unknown type");
        }
    }

    /**
     * Query the EGL context for the maximum viewport dimensions and cache the results for later use.
     */
    private void queryViewport() {

        // The -1 presets remain if the query writes nothing, which the check below detects.
        int[] data = { -1, -1 };

        // Needs a current GL context, which is why it is deferred to the first draw.
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, data, 0);

        viewportWidth  = data[0];
        viewportHeight = data[1];

        RtLog2.debug(TAG, LOG_CATEGORY + ": OpenGL Viewport dimensions: w=" +
                            viewportWidth + " h=" + viewportHeight);

        if ((viewportWidth < 0) || (viewportHeight < 0)) {
            RtLog2.error(TAG, LOG_CATEGORY + ": Error determining OpenGL Viewport");

            // Fall back to safe default dimensions
            viewportWidth  = 2048;
            viewportHeight = 2048;
        }
    }

    /** Reset time. */
    public void resetTime() {
        // Force restart
        nextRefreshTime  = -1;
    }

    /**
     * Release resources used by the class.
     */
    public void release() {

        if (watermarkTexture != -1) {
            RtLog2.debug(TAG, "Unloading watermark texture");
            PhotoExtractor.deleteTexture(watermarkTexture);
            watermarkTexture = -1;
        }

        // Release surface textures
        frontTexture.release();
        backTexture.release();
        frontTexture = null;
        backTexture  = null;

        RtLog2.debug(TAG, "EglVisualSurface released");
    }

    /**
     * Create surface textures.
     */
    public void createTextures() {
        // Requires setRenderer to have assigned the texture ids.
        frontTexture = new SurfaceTexture(frontTextureId);
        backTexture  = new SurfaceTexture(backTextureId);
    }

    public PhotoExtractor.Scaling toggleScaling() {

        // Check for auto-scale and portrait mode
        if (autoScaling != AutoScaling.none &&
            autoScalingSuppressed == false &&
            surfaceHeight > surfaceWidth) {

            // Suppress auto-scaling
            RtLog2.info(TAG, LOG_CATEGORY +
                               ": Toggle Scaling Mode - suppresing autoScaling");
            // In portrait with auto-scale active, the first toggle suppresses auto-scaling. The
            // same call then also flips fit/fill below.
            autoScalingSuppressed = true;
        }

        // Toggle between effective scaling mode
        if (autoScalingSuppressed ||
            autoScaling == AutoScaling.none)
        {
            if (scaling == PhotoExtractor.Scaling.aspectFill) {
                RtLog2.info(TAG, LOG_CATEGORY + ": Toggle Scaling Mode - going to aspectFill");
                scaling = PhotoExtractor.Scaling.aspectFit;
            } else if (scaling == PhotoExtractor.Scaling.aspectFit) {
                RtLog2.info(TAG, LOG_CATEGORY + ": Toggle Scaling Mode - going to aspectFit");
                scaling = PhotoExtractor.Scaling.aspectFill;
            } else {
                RtLog2.error(TAG, LOG_CATEGORY + ": Error toggling scaling mode - not sure what to do");
            }
        }

        // Compute scale factor
        baseScale = PhotoExtractor.computeScale(scaling,
                frontAnimation.getViewWidth(),
                frontAnimation.getViewHeight(),
                surfaceWidth, surfaceHeight);
        frontViewport.invalidate();
        backViewport.invalidate();
        return scaling;
    }

    public PhotoExtractor.Scaling setScaling(PhotoExtractor.Scaling scaling_, int screenWidth, int screenHeight, int x, int y, float zoom) {
        this.surfaceWidth  = screenWidth;
        this.surfaceHeight = screenHeight;
        this.scaling       = scaling_;
        this.offsetX       = x;
        this.offsetY       = y;
        this.userScale     = zoom;

        // Re-enable auto scaling
        autoScalingSuppressed = false;

        // If device was rotated to portrait and the user currently wants to fill the screen,
        // set the scaling mode automatically to aspectFit so they can see the aspect ratio
        // which is now changed.
        if (screenWidth < screenHeight &&
            autoScaling != AutoScaling.none &&
            scaling_ == PhotoExtractor.Scaling.aspectFill) {

            RtLog2.debug(TAG, LOG_CATEGORY +
                                ": Reducing scaling to AspectFit since AutoScaling is on and device rotated to portrait");
            scaling = PhotoExtractor.Scaling.aspectFit;
            rotatedToPortrait = true;
        }

        // ...but switch it back to aspectFill if that's what we had before and user rotated back.
        if (screenWidth > screenHeight &&
            autoScaling != AutoScaling.none &&
            rotatedToPortrait == true) {

            RtLog2.debug(TAG, LOG_CATEGORY +
                                ": Scaling back to AspectFill since AutoScaling is on and device rotated to landscape");
            scaling = PhotoExtractor.Scaling.aspectFill;
            rotatedToPortrait = false;
        }

        // Compute scale factor
        baseScale = PhotoExtractor.computeScale(scaling,
                                                frontAnimation.getViewWidth(),
                                                frontAnimation.getViewHeight(),
                                                surfaceWidth, surfaceHeight);

        updateAutoScale();
        frontViewport.invalidate();
        backViewport.invalidate();
        return scaling;
    }

    public void invalidate(int channelIndex) {
        // Force restart on any change to ensure we notice new content
        nextRefreshTime  = -1;
    }

    /**
     * Set watermark texture for app rendering.
     * 
     * @param textureId Watermark texture or -1 for none
     * @param time Time before the end of the timeline at which the watermark stops
     * @param position Watermark position
     * @param w Watermark width
     * @param h Watermark height
     */
    public void setWatermark(int textureId, long time, StoryPlayer.StoryWatermarkPosition position, int w, int h) {
        watermarkTexture  = textureId;
        // Stored as an absolute cutoff. A duration of 60000 with time 3000 stops the watermark at
        // 57000.
        watermarkTime     = timeline.getDuration() - time;
        watermarkPosition = position;
        watermarkWidth    = w;
        watermarkHeight   = h;
    }

    /**
     * Advance the textures without drawing, dropping the frames.
     *
     * @param time the next time that we will be asked to draw a frame.
     * @param dropFront shift the front texture to keep up
     * @param dropBack shift the back texture to keep up
     * @param frontSection front section
     * @param backSection back section
     */
    public void dropFrames(long time, boolean dropFront, boolean dropBack, VisualTrackSection frontSection, VisualTrackSection backSection) {

        RtLog2.warn(TAG, LOG_CATEGORY + ": Dropping frames for L=" +
                         dropFront + " R=" + dropBack + " at " + time);

        // This is only meant for the display surface.
        if (encoderMode) {
            RtLog2.error(TAG, "Frame dropping on eglVisualSurface is not intended for encoder output!");
        }

        synchronized (CompositionEngine.instanceLock) {

            eglSurface.setSwapInterval(true);

            // Update the texture(s) without drawing
            if (dropFront) {
                // A null section is treated as video, so its SurfaceTexture still latches a frame.
                boolean isVideo = frontSection == null ? true : frontSection.isVideo();
                updateTexture(true, isVideo);
            }
            if (dropBack) {
                boolean isVideo = backSection == null ? true : backSection.isVideo();
                updateTexture(false, isVideo);
            }
        }
    }

    /**
     * Set video filter to apply to content output.
     * 
     * @param filterId     The filter id
     */
    public void setFilter(RealTimesFilter filterId) {
        // Hold render mutex for slow ops below...
        synchronized (CompositionEngine.instanceLock) {

            eglSurface.setSwapInterval(false);

            // Update requested filter
            renderer.setFilter(filterId);
        }
    }

    /**
     * Set next video transition to be applied.  This method is for use by
     * live preview to test various interactive transitions on the same
     * active pair of videos.
     *
     * @param transitionId     The transition id
     */
    public void setTransition(RealTimesTransition transitionId) {
        // Hold render mutex for slow ops below...
        synchronized (CompositionEngine.instanceLock) {

            eglSurface.setSwapInterval(false);

            // Update requested transition
            renderer.setTransition(transitionId);

            // Recreate the overlay track to update the overlays
            initOverlay();
            updateTransitionEffect();
        }
    }

    public void renderFrame(CompositionThread.SectionUpdate next) {
        // Kept so that redraw and saveFrame can repeat the last frame.
        lastFrame = next;

        drawFrame(next.timeUs,
                next.fromStart,
                next.toEnd,
                next.startSection,
                next.endSection,
                false);
    }

    /**
     * Each scale window is 1000 ms wide and centred on its time. deltaX=3000 gives a scale-in over
     * 2500..3500, and deltaY=9000 gives a scale-out over 8500..9500.
     */
    public void setAutoScaling(AutoScaling autoScaling_, long deltaX, long deltaY) {
        autoScaling  = autoScaling_;
        updateAutoScale();

        // Configure scaling animation
        scaleInStart  = deltaX - 500;
        scaleInEnd    = scaleInStart + 1000;
        scaleOutStart = deltaY - 500;
        scaleOutEnd   = scaleOutStart + 1000;
    }

    public void clearSurface(EglWindowSurface2 surface) {
        // Clears and swaps the given surface under the render lock, using the same premultiplied
        // blend and clear colour as drawFrame.
        synchronized (CompositionEngine.instanceLock) {

            surface.setSwapInterval(false);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // Clear the surface and prepare for rendering
            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            surface.swapBuffers2();
        }
    }

    public void saveFrame(Object fileObj) {
        // Saving frames is not supported on these device/OS combinations
        String os = Build.VERSION.RELEASE;
        String hw = Build.MODEL;
        // Bitwise & on booleans evaluates both sides but gives the same result as &&.
        if (("6.0".equals(os) & "Nexus 5".equals(hw)) ||
             ("5.1.1".equals(os) && "HWT31".equals(hw)))
        {
            RtLog2.error(TAG, "Ignoring saveFrame request as it does not work on Nexus5/6.0");
            return;
        }

        CompositionThread.SectionUpdate next = lastFrame;
        if (next == null) {
            return;
        }

        // Nothing drawn yet, so don't save
        if (next.timeUs == 0) {
            return;
        }

        EglWindowSurface2 surface = eglSurface;

        // Viewports are invalidated before and after saving, so the off-screen render and the next
        // on-screen draw each compute viewports for their own target.
        frontViewport.invalidate();
        backViewport.invalidate();

        // When not encoding, render off-screen into a pbuffer surface
        if (!encoderMode) {
            // In display mode the frame is redrawn off-screen into a pbuffer on the same EglCore,
            // sized to the animation view. The display surface is restored afterwards. In encoder
            // mode the current surface is saved without a redraw.
            eglSurface = new EglWindowSurface2(surface.getEglCore());
            eglSurface.createPbufferSurface(frontAnimation.getViewWidth(), frontAnimation.getViewHeight());

            // redraw off-screen context
            redraw(true, true);
        }

        eglSurface.setSwapInterval(false);

        try {
            eglSurface.saveFrame(fileObj, 0, 0, frontAnimation.getViewWidth(), frontAnimation.getViewHeight());
        } catch (Throwable t) {
            RtLog2.error(TAG, LOG_CATEGORY + ": Error saving thumbnail to file: "
                                + ((fileObj instanceof String) == false ? "bitmap" : fileObj));
            t.printStackTrace();
        }

        // Restore rendering if we changed it
        if (!encoderMode) {
            eglSurface = surface;
        }

        frontViewport.invalidate();
        backViewport.invalidate();
    }

    public void setRenderer(TransitionRenderer2 renderer_) {
        renderer = renderer_;

        // These ids back the SurfaceTextures built in createTextures, so setRenderer must be
        // called first.
        frontTextureId = renderer.createTexture();
        backTextureId  = renderer.createTexture();
    }

    public SurfaceTexture getFrontTexture() {
        return frontTexture;
    }

    public void setFrontTextureIndex(int index) {
        frontTextureIndex = index;
    }

    /**
     * With force set, a cleared buffer is swapped first. The last frame is then redrawn without
     * refreshing either texture, so no new video frames are latched.
     */
    public void redraw(boolean force, boolean noSkip) {
        RtLog2.debug(TAG, LOG_CATEGORY + ": Redrawing last available frames.");

        if (force) {
            clearSurface(eglSurface);
        }
        CompositionThread.SectionUpdate next = lastFrame;
        if (next == null) {
            return;
        }

        drawFrame(next.timeUs,
                false,
                false,
                next.startSection,
                next.endSection,
                noSkip);
    }

    public SurfaceTexture getBackTexture() {
        return backTexture;
    }

    public void setBackTextureIndex(int index) {
        backTextureIndex = index;
    }

    public interface ViewportListener {
        public void onViewportChanged(Viewport viewport);
    }
}
