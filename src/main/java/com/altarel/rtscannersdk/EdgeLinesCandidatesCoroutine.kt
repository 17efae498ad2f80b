/*
 * Searches the edge map for candidate lines along its four sides, running one async job per side
 * on the Default dispatcher, and packs the results with the map into EdgeLines. Because of
 * coroutineScope, the call waits for all four jobs.
 */
package com.altarel.rtscannersdk

import app.scanner.EdgeLines
import app.scanner.EdgeMap
import app.scanner.HoughLineDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun detectEdgeLinesCandidates(
    photoEdges: EdgeMap,
    detector: HoughLineDetector
): EdgeLines = coroutineScope {
    val leftLines = async(Dispatchers.Default) {
        detector.detectLines(detector.leftRange, photoEdges, 0, 0f)
    }
    val topLines = async(Dispatchers.Default) {
        detector.detectLines(detector.topRange, photoEdges, 0, 90f)
    }
    // Right and bottom searches start from the last column or row, while left and top start from
    // 0. Left and right pass 0f, and top and bottom pass 90f.
    val rightLines = async(Dispatchers.Default) {
        detector.detectLines(
            detector.rightRange, photoEdges, photoEdges.width - 1,
            0f
        )
    }
    val bottomLines = async(Dispatchers.Default) {
        detector.detectLines(
            detector.bottomRange, photoEdges, photoEdges.height - 1,
            90f
        )
    }

    EdgeLines(photoEdges, leftLines.await(), topLines.await(), rightLines.await(), bottomLines.await())
}
