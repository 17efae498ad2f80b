// Stand-in for the native library "rtphotoscanerutils-lib" (its JNI code is not in the tree and
// can't be had) behind src/main/java/com/altarel/rtscannersdk/core/RtPhotoScannerUtils.kt: the
// same four calls, done in plain Kotlin on the picture.
package com.altarel.rtscannersdk.core

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object RtPhotoScannerNative {

    /**
     * Canny edges of a grey image: Sobel gradient, non-maximum suppression, then hysteresis
     * between the two thresholds. outEdges gets 1 for an edge pixel, else 0.
     */
    fun detectEdgesHysteresis(
        byteArray: ByteArray,
        width: Int,
        height: Int,
        threshold1: Int,
        threshold2: Int,
        outEdges: IntArray
    ) {
        val high = maxOf(threshold1, threshold2).toFloat()
        val low = minOf(threshold1, threshold2).toFloat()
        fun g(x: Int, y: Int) = byteArray[y.coerceIn(0, height - 1) * width + x.coerceIn(0, width - 1)].toInt() and 0xFF
        val mag = FloatArray(width * height)
        val dir = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val gx = (g(x + 1, y - 1) + 2 * g(x + 1, y) + g(x + 1, y + 1)) - (g(x - 1, y - 1) + 2 * g(x - 1, y) + g(x - 1, y + 1))
            val gy = (g(x - 1, y + 1) + 2 * g(x, y + 1) + g(x + 1, y + 1)) - (g(x - 1, y - 1) + 2 * g(x, y - 1) + g(x + 1, y - 1))
            mag[y * width + x] = sqrt((gx * gx + gy * gy).toFloat())
            // 0: horizontal gradient, 1: diagonal /, 2: vertical, 3: diagonal \
            val ax = abs(gx)
            val ay = abs(gy)
            dir[y * width + x] = when {
                ay * 5 < ax * 2 -> 0
                ax * 5 < ay * 2 -> 2
                (gx > 0) == (gy > 0) -> 3
                else -> 1
            }
        }
        fun m(x: Int, y: Int) = if (x < 0 || y < 0 || x >= width || y >= height) 0f else mag[y * width + x]
        val stack = ArrayDeque<Int>()
        for (i in outEdges.indices) outEdges[i] = 0
        val thin = BooleanArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val v = mag[y * width + x]
            if (v < low) continue
            val keep = when (dir[y * width + x]) {
                0 -> v >= m(x - 1, y) && v >= m(x + 1, y)
                2 -> v >= m(x, y - 1) && v >= m(x, y + 1)
                1 -> v >= m(x + 1, y - 1) && v >= m(x - 1, y + 1)
                else -> v >= m(x - 1, y - 1) && v >= m(x + 1, y + 1)
            }
            if (keep) {
                thin[y * width + x] = true
                if (v >= high) {
                    outEdges[y * width + x] = 1
                    stack.addLast(y * width + x)
                }
            }
        }
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            val x = i % width
            val y = i / width
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx
                val yy = y + dy
                if (xx < 0 || yy < 0 || xx >= width || yy >= height) continue
                val j = yy * width + xx
                if (thin[j] && outEdges[j] == 0) {
                    outEdges[j] = 1
                    stack.addLast(j)
                }
            }
        }
    }

    /**
     * Hough votes of the edge pixels with x in xStart..xEnd and y in yStart..yEnd for the angles
     * expectedTheta - thetaRange .. expectedTheta + thetaRange (degrees, 1 degree steps).
     * Cell (angle a, rho r) is outAccumulator at a + r * (2 * thetaRange + 1), rho counted from minRho.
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
    ) {
        val angleWidth = 2 * thetaRange + 1
        val cosT = FloatArray(angleWidth) { cos(Math.toRadians((expectedTheta - thetaRange + it).toDouble())).toFloat() }
        val sinT = FloatArray(angleWidth) { sin(Math.toRadians((expectedTheta - thetaRange + it).toDouble())).toFloat() }
        for (i in outAccumulator.indices) outAccumulator[i] = 0
        val height = edges.size / width
        for (y in yStart..minOf(yEnd, height - 1)) for (x in xStart..minOf(xEnd, width - 1)) {
            if (edges[y * width + x] == 0) continue
            for (a in 0 until angleWidth) {
                val r = (x * cosT[a] + y * sinT[a]).roundToInt() - minRho
                if (r in 0 until rhoSize) outAccumulator[a + r * angleWidth]++
            }
        }
    }

    /**
     * Applies the 256-entry tone curve [lookup] to each channel of the bitmap in place; blue is
     * weighted by [blueCoeff] before the lookup.
     */
    fun autoenhance(inBitmap: Bitmap,
                    width: Int, height: Int, lookup: FloatArray,
                    blueCoeff: Float) {
        val px = IntArray(width * height)
        inBitmap.getPixels(px, 0, width, 0, 0, width, height)
        fun curve(v: Float) = lookup[v.roundToInt().coerceIn(0, 255)].roundToInt().coerceIn(0, 255)
        for (i in px.indices) {
            val c = px[i]
            px[i] = Color.argb(Color.alpha(c), curve(Color.red(c).toFloat()), curve(Color.green(c).toFloat()),
                curve(Color.blue(c) * blueCoeff))
        }
        inBitmap.setPixels(px, 0, width, 0, 0, width, height)
    }

    /**
     * Fills [outBitmap] from the quad of [inBitmap]: output pixel (u, v), as fractions of the output
     * size, maps through the row-major 3x3 [matrix] to (a / s, b / s) relative to
     * (xOffset, yOffset) in the source.
     */
    fun perspectiveCorrect(inBitmap: Bitmap,
                           outBitmap: Bitmap,
                           xOffset: Int,
                           yOffset: Int,
                           matrix: FloatArray) {
        val sw = inBitmap.width
        val sh = inBitmap.height
        val src = IntArray(sw * sh)
        inBitmap.getPixels(src, 0, sw, 0, 0, sw, sh)
        val ow = outBitmap.width
        val oh = outBitmap.height
        val out = IntArray(ow * oh)
        for (oy in 0 until oh) for (ox in 0 until ow) {
            val u = (ox + 0.5f) / ow
            val v = (oy + 0.5f) / oh
            val a = matrix[0] * u + matrix[1] * v + matrix[2]
            val b = matrix[3] * u + matrix[4] * v + matrix[5]
            val s = matrix[6] * u + matrix[7] * v + matrix[8]
            val sx = (a / s + xOffset).toInt().coerceIn(0, sw - 1)
            val sy = (b / s + yOffset).toInt().coerceIn(0, sh - 1)
            out[oy * ow + ox] = src[sy * sw + sx]
        }
        outBitmap.setPixels(out, 0, ow, 0, 0, ow, oh)
    }
}
