package app.scanner

import com.altarel.rtscannersdk.EdgeCandidate

/**
 * EdgeCandidate lines
 */
class EdgeLines(
    val photoEdges: EdgeMap,
    val left: List<EdgeCandidate>,
    val top: List<EdgeCandidate>,
    val right: List<EdgeCandidate>,
    val bottom: List<EdgeCandidate>,
) {

}
