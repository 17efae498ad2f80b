package com.altarel.rtscannersdk.core

import android.graphics.Bitmap

class RtPhotoScannerUtils {
    companion object {
        /**
         * Runs once, when the class is first initialized, so the library is loaded before any
         * external method can be called.
         */
        init {
            System.loadLibrary("rtphotoscanerutils-lib")
        }
    }

    /**
     * DetectEdgesLambda passes an outEdges of width * height entries.
     */
    external fun detectEdgesHysteresis(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        threshold1: Int,
        threshold2: Int,
        outEdges: IntArray
    )

    external fun houghTransform(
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
    )

    external fun autoenhance(inBitmap: Bitmap,
                      width: Int, height: Int, lookup: FloatArray,
                      blueCoeff: Float)

    external fun perspectiveCorrect(inBitmap: Bitmap,
                      outBitmap: Bitmap,
                      xOffset: Int,
                      yOffset: Int,
                      matrix: FloatArray)

    }
