package com.altarel.IMP.realtimes.engine;

import app.media4.RtLog2;
import app.media4.TextureRegion;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;

public class PhotoAnimation {
    public enum PhotoAnimationType {
        MoveNW,
        MoveSE,
        ZoomIn,
        ZoomOut,
        None,
        Undefined;

        /**
         * Cycles through the first length-2 values only, MoveNW, MoveSE, ZoomIn, ZoomOut, so None
         * and Undefined are never produced. For example, ZoomOut gives index 4 and Undefined gives
         * 6; both wrap to MoveNW. New constants must go before None to join the cycle.
         */
        public PhotoAnimationType next() {
            int randProviderSize = PhotoAnimationType.values().length;
            int nextIndex = this.ordinal() + 1;
            if (nextIndex >= randProviderSize - 2) {
                nextIndex = 0;
            } // end if

            // next value
            return PhotoAnimationType.values()[nextIndex];
        } // end of next method
    } // end of enum

    // Pan speed in pixels per second
    static float panSpeed = 24;

    // Divisor for the pan distance of panoramic photos
    static float zoomDivisor = 8000;

    // Overscan factor
    static float zoomOverscan = 1.25f;


    /**
     * -1 marks that move parameters are not computed yet for the current photo.
     */
    float scaleX = -1, scaleY = -1;
    float panX, panY;
    int scaledWidth, scaledHeight;
    private boolean orientedAsTarget;
    // is the picture panoramic
    private boolean panoramic;
    private PhotoAnimationType animationType;
    private PhotoTrackSection photo;

    TextureRegion transform = new TextureRegion();
    int viewWidth;
    int viewHeight;

    // Last chosen animation, so consecutive photos get different ones
    private static PhotoAnimationType lastAnimationType = PhotoAnimationType.Undefined;


    public PhotoAnimation(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        animationType = PhotoAnimationType.Undefined;
    }

    private boolean isSameOrientation(int w, int h) {
        return (viewWidth  > viewHeight) == (w > h);
    }

    /**
     * An animation set on the photo wins and leaves lastAnimationType untouched. Track index 5 and
     * above swaps width and height, as start() does. The loop always ends: portrait photos still
     * allow both moves, and the others still allow both zooms, so one candidate always differs
     * from the last.
     */
    public PhotoAnimationType chooseAnimation(PhotoTrackSection photo) {

        if(photo.getAnimationType() != PhotoAnimationType.Undefined) {
            animationType = photo.getAnimationType();
            return animationType;
        }

        PhotoAnimationType newAnimationType = lastAnimationType;
        int width = photo.getTrackIndex() < 5 ? photo.getWidth() : photo.getHeight();
        int height = photo.getTrackIndex() < 5 ? photo.getHeight() : photo.getWidth();

        do {
            newAnimationType = newAnimationType.next();
        }

        // Start with something different from the last
        while (newAnimationType == lastAnimationType
                // In case this clip doesn't have the same orientation as the realtimes and isn't panoramic, don't activate MoveNW and MoveSE.
                || ((!isSameOrientation(width, height) && !photo.isPortrait()) && (newAnimationType == PhotoAnimationType.MoveNW || newAnimationType == PhotoAnimationType.MoveSE))
                // In case this photo is panoramic, don't zoom in or out
                || (photo.isPortrait() && (newAnimationType == PhotoAnimationType.ZoomIn || newAnimationType == PhotoAnimationType.ZoomOut))
                );

        animationType =  newAnimationType;
        lastAnimationType = animationType;
        RtLog2.debug("RP-RT-Engine", "Determined animation for photo: " + photo.toString() + " Animation is: " + animationType);
        return animationType;
    }

    public TextureRegion getFrameTransform(PhotoTrackSection photo, long presentationTimeUs, float resolutionDisplayFactorX, float resolutionDisplayFactorY) {
        if(animationType == PhotoAnimationType.None) //no zoom
            return transform.set(0, 0, scaledWidth, scaledHeight, 1f, 1f); //"no zoom" in fact still zooming at 100%

        // k is the photo's progress at this time, used as the 0 to 1 interpolation weight below.
        float k = photo.progressAt(presentationTimeUs);

        // Moving
        if (animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE) {

            if (scaleX == -1)
                computeMoveParams(photo, resolutionDisplayFactorX, resolutionDisplayFactorY);

            // Offset is pan/2 - pan*k. For panX 48, MoveSE goes from 24 to -24 and MoveNW from -24
            // to 24.
            return animationType == PhotoAnimationType.MoveNW ?
                    transform.set((int) (-panX * (1f - k)) + (int) (panX/2), (int) (-panY * (1f - k)) + (int) (panY/2), scaledWidth, scaledHeight, scaleX, scaleY) :
                    transform.set((int) (-panX * k) + (int) (panX/2), (int) (-panY * k) + (int) (panY/2), scaledWidth, scaledHeight, scaleX, scaleY); // move SE
        }
        // Zooming
        else {
            int overScanWidth = (int) Math.ceil(scaledWidth * zoomOverscan);
            int overScanHeight = (int) Math.ceil(scaledHeight * zoomOverscan);
            // ZoomIn goes from 1 at k=0 to 1.25 at k=1, and ZoomOut the reverse. The region is
            // overscanned by the same factor, for example 1920 becomes 2400.
            float zoom = animationType == PhotoAnimationType.ZoomIn ? 1f + k * (zoomOverscan - 1f) : 1f + (1f - k) * (zoomOverscan - 1f);
            return transform.set(0, 0, overScanWidth, overScanHeight, zoom, zoom);
        }
    }

    public void resetScale() {
        // Reseting on start
        // So transform of first frame would just properly recalculate
        scaleX = -1;
    }

    /**
     * Example: duration 5000 and scaled 1920x1080 give timeBasedScale 120, scaleX 1.0625 and
     * scaleY about 1.111. Both end at 1.111, so the photo keeps its aspect ratio.
     */
    public void computeMoveParams(PhotoTrackSection photo, float resolutionDisplayFactorX, float resolutionDisplayFactorY) {

        if (animationType != PhotoAnimationType.MoveNW && animationType != PhotoAnimationType.MoveSE)
            return;
        // figure out how much to move by considering pan speed, and duration
        if (!panoramic) {

            // Decide on how to zoom to enable pan-ability
            int timeBasedScale = (int) ((photo.getDuration() / 1000) * panSpeed);
            scaleX = (float) (scaledWidth + timeBasedScale) / (float) scaledWidth;
            scaleY = (float) (scaledHeight + timeBasedScale) / (float) scaledHeight;

            // Max pan
            int actualWidth = (int) Math.ceil(scaledWidth * scaleX);
            int actualHeight = (int) Math.ceil(scaledHeight * scaleY);
            float maxPanX = Math.max(actualWidth - viewWidth, 0);
            float maxPanY = Math.max(actualHeight - viewHeight, 0);

            // Set the scales and pan ranges.
            panX = Math.min(timeBasedScale, maxPanX);
            panY = Math.min(timeBasedScale, maxPanY);

            // If panX is not as big as timeBasedScale - set panY to remaining range
            if (panX < timeBasedScale) {
                panY = Math.min(timeBasedScale, maxPanY);
            }
            // Otherwise just set panX to remaining range
            else {
                if (panY < timeBasedScale) {
                    panX = Math.min(timeBasedScale, maxPanX);
                }
            }
        }
        // Panoramic images are moved along their long side:
        // when image is long, move along x
        // when image is tall, move along y
        else {

            // Image is long
            if (scaledWidth > scaledHeight) {

                // No y shift or scale
                panY = 0;
                scaleY = 1;
                scaleX = 1;

                // Calculating how much to shift
                if (photo.getTrackIndex() < 5) {
                    // Example: duration 5000, width 4000 and factor 1 give panX 2500. From track
                    // index 5 up, the factors swap, matching the width and height swap in start().
                    panX = (photo.getDuration() * scaledWidth * resolutionDisplayFactorX / zoomDivisor);

                } else {
                    panX = (photo.getDuration() * scaledWidth * resolutionDisplayFactorY / zoomDivisor);

                }
            }

            // Image is tall
            else {
                // No x shift
                panX = 0;
                scaleY = 1;
                scaleX = 1;

                // Caclulate shift
                if (photo.getTrackIndex() < 5) {
                    panY = (photo.getDuration() * scaledHeight * resolutionDisplayFactorY / zoomDivisor);
                } else {
                    panY = (photo.getDuration() * scaledHeight * resolutionDisplayFactorX / zoomDivisor);
                }
            }
        }

        // In case zoom alread happened we take the higher scale value to maintain the image aspect ratio intact
        scaleX = scaleY = Math.max(scaleX, scaleY);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public boolean isAnimating(PhotoTrackSection photo) {
        return this.photo != null && this.photo == photo;
    }

    public int getViewWidth() {
        return viewWidth;
    }


    /**
     * Photos with a zero dimension are not yet loaded. They are skipped, and the previous photo
     * stays the animated one.
     */
    public void start(PhotoTrackSection photo) {


        if (photo.getWidth() == 0 || photo.getHeight() == 0) {
            RtLog2.warn("RP-RT-Engine", "Trying to start animation while image not ready yet.");
            return;
        } // end if

        RtLog2.info("RP-RT-Engine", "Starting animation");

        // Upscale, if needed, so the photo fills the view and can be animated
        float scaleFactor = 1;

        int actualWidth = photo.getTrackIndex() < 5 ? photo.getWidth() : photo.getHeight();
        int actualHeight = photo.getTrackIndex() < 5 ? photo.getHeight() : photo.getWidth();

        if (((actualWidth  < viewWidth) || (actualHeight  < viewHeight)) && !photo.isPortrait()) {
            scaleFactor = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, actualWidth, actualHeight, viewWidth, viewHeight);

             // Only upscaling is allowed, and only for photos smaller than the view that are not
             // portrait.
             if (scaleFactor < 1) {
                 scaleFactor=1;
             } else {
                 RtLog2.warn("RP-RT-Engine","Upscaling picture to be able to animate it. Factor=" + scaleFactor);
             }
        }

        scaledWidth = (int)(actualWidth * scaleFactor);
        scaledHeight = (int)(actualHeight * scaleFactor);

        // Whether the scaled photo has the same orientation as the view
        orientedAsTarget = isSameOrientation(scaledWidth, scaledHeight);

        // Panoramic photos are panned along their long side
        panoramic = photo.isPortrait();

        chooseAnimation(photo);

        RtLog2.info("RP-RT-Engine", "Determined parameters for original photo (w/h): " + actualWidth + "/" + actualHeight + " AnimType=" + animationType + "  Scaled (w/h): " + scaledWidth + "/" + scaledHeight + "  Panoramic:" + panoramic + "  OrientedAsTgt:" + orientedAsTarget);

        // Start animating
        this.photo = photo;
        // Move parameters depend on the new scaled size, so they are recomputed lazily on the
        // first frame.
        resetScale();
    }

}
