/*
 * Finds a document's four corners in a photo. The bitmap is scaled down and run through edge
 * detection, and corner refinement sorts the detected lines into top, bottom, left and right
 * candidates. Candidate quads are built in two ways, by pairing edges on their offsets and by
 * combining edges of the same rank, and each quad is scored by its summed vote counts. The corners
 * of the winning quad are the intersections of its lines, given as fractions of the edge map's
 * size.
 */
package com.altarel.rtscannersdk

import android.graphics.Bitmap
import android.graphics.PointF
import com.google.android.renderscript.Toolkit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import scanner.CannyEdgeDetector
import app.scanner.DocumentQuad
import scanner.ImageProcessor
import app.scanner.LineIntersection
import scanner.RectangleCornerRefiner
import scanner.RectangleEdgePairer
import app.scanner.RectangleSelector
import app.scanner.ScannedEdges

class PhotoScanner {
    val lineDetector = CannyEdgeDetector()
    val cornerRefiner = RectangleCornerRefiner()
    val edgePairer = RectangleEdgePairer()
    val rectangleSelector = RectangleSelector()
    val imageProcessor = ImageProcessor()

    suspend fun detectScanRectangle(bitmap: Bitmap, debugMode: Int): DocumentQuad {
        // Downscale so that neither side is larger than 1280 px
        val scaleFactor = max(bitmap.width / 1280f, bitmap.height / 1280f).coerceAtLeast(1f)
        // For example, 4000x3000 gives a factor of 3.125 and a size of 1280x960; 800x600 gives
        // 0.625, which is raised to 1, so the size stays unchanged.
        val scaledWidth = ((bitmap.width / scaleFactor).roundToInt())
        val scaledHeight = ((bitmap.height / scaleFactor).roundToInt())
        val resizedBitmap = Toolkit.resize(bitmap, scaledWidth, scaledHeight)

        val edgeResult = lineDetector.detectEdges(resizedBitmap)
        // Only the scaled copy is recycled; when resize returned the input object itself, the
        // caller's bitmap is left alone.
        if (resizedBitmap !== bitmap) {
            resizedBitmap.recycle()
        }

        val edgeLines = cornerRefiner.detectRectangleCorners(edgeResult)

        // Pair up top and bottom edges, then left and right edges
        val topBottomPairs = edgeLines.top.map { top ->
            top to edgeLines.bottom.minByOrNull { bottom ->
                abs(top.distanceFromEdge + bottom.distanceFromEdge - edgeLines.photoEdges.height)
            }!!
        }
        // Each left edge takes the right edge whose offsets sum closest to the map width: with
        // width 1280, a left offset of 100 and right offsets of 90 and 500, the sums are 190 and
        // 600, so 500 wins.
        val leftRightPairs = edgeLines.left.map { left ->
            left to edgeLines.right.minByOrNull { right ->
                abs(left.distanceFromEdge + right.distanceFromEdge - edgeLines.photoEdges.width)
            }!!
        }

        // The pair with the most combined votes wins, whatever the fit of its offsets.
        val bestTopBottom = topBottomPairs.maxByOrNull { it.first.count + it.second.count }!!
        val bestLeftRight = leftRightPairs.maxByOrNull { it.first.count + it.second.count }!!

        // Build candidate rectangles
        val candidates = mutableListOf<ScannedEdges>()
        candidates.add(ScannedEdges(edgeLines.photoEdges,
            bestLeftRight.first,
            bestTopBottom.first,
            bestLeftRight.second,
            bestTopBottom.second))

        // The loop runs to the length of the longest list, and each index is clamped to the last
        // entry of its list: with 3 tops and 1 left, every candidate reuses that one left.
        for (i in 0 until max(max(edgeLines.top.size, edgeLines.bottom.size),
                            max(edgeLines.left.size, edgeLines.right.size))) {
            candidates.add(ScannedEdges(edgeLines.photoEdges,
                edgeLines.left[i.coerceAtMost(edgeLines.left.size - 1)],
                edgeLines.top[i.coerceAtMost(edgeLines.top.size - 1)],
                edgeLines.right[i.coerceAtMost(edgeLines.right.size - 1)],
                edgeLines.bottom[i.coerceAtMost(edgeLines.bottom.size - 1)]))
        }

        // The offset-paired quad is added first, and maxByOrNull keeps the first maximum, so that
        // quad wins ties.
        val best = candidates.maxByOrNull { it.left.count + it.top.count + it.right.count + it.bottom.count }!!

        val left = best.left.line
        val top = best.top.line
        val right = best.right.line
        val bottom = best.bottom.line

        val edges = best.photoEdges
        val mapWidth = edges.width
        val mapHeight = edges.height

        val topLeft = LineIntersection.intersect(top, left)
        // Dividing by the map size makes each point independent of the downscale: x 640 on a width
        // of 1280 becomes 0.5.
        val topLeftPt = PointF(topLeft.x / mapWidth, topLeft.y / mapHeight)
        val topRight = LineIntersection.intersect(top, right)
        val topRightPt = PointF(topRight.x / mapWidth, topRight.y / mapHeight)
        val bottomRight = LineIntersection.intersect(bottom, right)
        val bottomRightPt = PointF(bottomRight.x / mapWidth, bottomRight.y / mapHeight)
        val bottomLeft = LineIntersection.intersect(bottom, left)
        val bottomLeftPt = PointF(bottomLeft.x / mapWidth, bottomLeft.y / mapHeight)

        // Compute edge offsets
        left.computeEdgeOffset(mapWidth, mapHeight)
        top.computeEdgeOffset(mapWidth, mapHeight)
        right.computeEdgeOffset(mapWidth, mapHeight)
        bottom.computeEdgeOffset(mapWidth, mapHeight)

        // The corners run clockwise from top-left.
        return DocumentQuad(topLeftPt, topRightPt, bottomRightPt, bottomLeftPt)
    }
}
