package app.scanner

import com.altarel.rtscannersdk.core.RtPhotoScannerUtils
import com.altarel.rtscannersdk.EdgeCandidate
import `in`.f_2
import java.util.ArrayList

class EdgeDetector(
	val horizontalRange: f_2<Float>,
	val verticalRange: f_2<Float>,
	val tolerance: Float
) {
	val scannerUtils = RtPhotoScannerUtils()
	/**
	 * 300 is only the initial capacity; the list can grow past it.
	 */
	val candidateEdges = ArrayList<EdgeCandidate>(300)
	var histogram = intArrayOf()
}
