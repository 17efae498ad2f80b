/*
 * Gives the scanner's image routines an instance API: edge detection with two thresholds, a Hough
 * transform over a sub-rectangle of an edge map, bitmap auto-enhancement and perspective
 * correction. Each method passes its arguments unchanged to the RtPhotoScannerNative call of the
 * same name and returns what that call returns; the class keeps no state of its own.
 */
package com.altarel.rtscannersdk.core

import android.graphics.Bitmap

class RtPhotoScannerUtils {
    // The native library "rtphotoscanerutils-lib" can't be had: its calls go to the stand-in
    // RtPhotoScannerNative (stubs/).

    fun detectEdgesHysteresis(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        threshold1: Int,
        threshold2: Int,
        outEdges: IntArray
    ) = RtPhotoScannerNative.detectEdgesHysteresis(byteArray, width, height, threshold1, threshold2, outEdges)

    /**
     * Results go into outAccumulator, which the caller allocates; rhoSize is passed alongside it.
     */
    fun houghTransform(
        edges: IntArray,
        width: Int,
        xStart: Int,
        xEnd: Int,
        yStart: Int,
        yEnd: Int,
        thetaRange: Int,
        expectedTheta: Float,
        minRho: Int,
        outAccumulator: IntArray,
        rhoSize: Int
    ) = RtPhotoScannerNative.houghTransform(edges, width, xStart, xEnd, yStart, yEnd, thetaRange, expectedTheta, minRho, outAccumulator, rhoSize)

    fun autoenhance(inBitmap: Bitmap,
                      width: Int, height: Int, lookup: FloatArray,
                      blueCoeff: Float) = RtPhotoScannerNative.autoenhance(inBitmap, width, height, lookup, blueCoeff)

    /**
     * Writes into the caller's outBitmap rather than returning a new bitmap.
     */
    fun perspectiveCorrect(inBitmap: Bitmap,
                      outBitmap: Bitmap,
                      xOffset: Int,
                      yOffset: Int,
                      matrix: FloatArray) = RtPhotoScannerNative.perspectiveCorrect(inBitmap, outBitmap, xOffset, yOffset, matrix)

    }
