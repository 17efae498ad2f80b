/*
 * Bundles edge-search ranges and angle tolerance with scanner utilities, a candidate list presized
 * to 300, and a replaceable histogram.
 */
package app.scanner

import com.altarel.rtscannersdk.core.RtPhotoScannerUtils
import com.altarel.rtscannersdk.EdgeCandidate
import java.util.ArrayList

class EdgeDetector(
	val horizontalRange: ClosedFloatingPointRange<Float>,
	val verticalRange: ClosedFloatingPointRange<Float>,
	val angleTolerance: Float
) {
	val scannerUtils = RtPhotoScannerUtils()
	val candidateEdges = ArrayList<EdgeCandidate>(300)
	var histogram = intArrayOf()
}
