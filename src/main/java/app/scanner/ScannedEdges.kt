/*
 * Pairs an edge map with one candidate per side.
 */
package app.scanner

import com.altarel.rtscannersdk.EdgeCandidate

class ScannedEdges constructor(val photoEdges: EdgeMap, val left: EdgeCandidate, val top: EdgeCandidate, val right: EdgeCandidate, val bottom: EdgeCandidate)
