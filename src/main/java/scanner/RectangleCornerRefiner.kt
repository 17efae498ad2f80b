package scanner

import app.scanner.EdgeLines
import app.scanner.EdgeMap
import app.scanner.HoughLineDetector
import com.altarel.rtscannersdk.detectEdgeLinesCandidates

/**
 * Second step of PhotoScanner: the candidate lines of each side of the page in an edge map.
 */
class RectangleCornerRefiner {
    val lineDetector = HoughLineDetector()

    suspend fun detectRectangleCorners(edges: EdgeMap): EdgeLines = detectEdgeLinesCandidates(edges, lineDetector)
}
