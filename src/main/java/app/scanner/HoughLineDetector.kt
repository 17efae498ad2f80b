/*
 * Finds the strongest straight lines in one window of an edge map with a Hough accumulator limited
 * to ±10 degrees around a center angle. Each EdgeDetector supplies the window as image fractions
 * and the center angle, and it also holds the histogram and candidate list that detectLines
 * reuses. detectLines turns the window into pixel and rho bounds, lets scannerUtils.houghTransform
 * fill the histogram, and takes strict local maxima above a vote threshold. It then greedily keeps
 * the strongest candidates that lie apart from one another.
 */
package app.scanner

import com.altarel.rtscannersdk.EdgeCandidate
import math.MathUtils
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class HoughLineDetector {

  /**
   * Top and bottom search the upper and lower 45% of the image around 90 degrees, where rho = y
   * and the line is horizontal; left and right search the outer 45% of the width around 0 degrees.
   */
  val topRange = EdgeDetector(
    horizontalRange = MathUtils.floatRange(.0f, 1f),
    verticalRange = MathUtils.floatRange(.0f, 0.45f),
    angleTolerance = 90.0f,
  )
  val bottomRange = EdgeDetector(
    horizontalRange = MathUtils.floatRange(.0f, 1f),
    verticalRange = MathUtils.floatRange(.55f, 1f),
    angleTolerance = 90.0f,
  )
  val rightRange = EdgeDetector(
    horizontalRange = MathUtils.floatRange(.55f, 1f),
    verticalRange = MathUtils.floatRange(.0f, 1f),
    angleTolerance = 0.0f,
  )
  val leftRange = EdgeDetector(
    horizontalRange = MathUtils.floatRange(.0f, 0.45f),
    verticalRange = MathUtils.floatRange(.0f, 1f),
    angleTolerance = 0.0f,
  )
  val maxLines = 5

  /**
   * Finds up to [maxLines] distinct dominant Hough lines inside the detector's search window.
   * Candidates closer than a twentieth of the smaller image side to a stronger line are dropped.
   * When no line is found, a single line with [defaultRho] and [defaultTheta] (in degrees) is
   * returned.
   */
  fun detectLines(
    detector: EdgeDetector,
    photoEdges: EdgeMap,
    defaultRho: Int,
    defaultTheta: Float
  ): ArrayList<EdgeCandidate> {
    // Fractions become pixel bounds, and the start is clamped to the last pixel while the end may
    // reach the width itself; for example, 0.55..1 on a 640-wide map gives 352..640.
    val xRange = MathUtils.intRange(
      MathUtils.clamp(
        (detector.horizontalRange.start * photoEdges.width).roundToInt(), 0,
        photoEdges.width - 1
      ), MathUtils
        .clamp((detector.horizontalRange.endInclusive * photoEdges.width).roundToInt(), 0, photoEdges.width)
    )
    val yRange = MathUtils.intRange(
      MathUtils.clamp(
        (detector.verticalRange.start * photoEdges.height).roundToInt(), 0,
        photoEdges.height - 1
      ), MathUtils
        .clamp((detector.verticalRange.endInclusive * photoEdges.height).roundToInt(), 0, photoEdges.height)
    )
    // Angles are whole degrees from center - 10 to center + 10, which gives 21 histogram columns.
    val angleDelta = 10
    val angleWidth = 2 * angleDelta + 1
    val angleTolerance = detector.angleTolerance
    val angleRadians = (angleTolerance * PI.toFloat() / 180f).toDouble()
    // Rho limits are taken at the center angle only, so at 90 degrees they reduce to the y bounds
    // and at 0 degrees to the x bounds; the top window of a 480-high map gives rho 0..216 and a 21
    // × 217 histogram.
    val minRho = (xRange.start * cos(angleRadians).toFloat() +
      yRange.start * sin(angleRadians).toFloat()).roundToInt()
    val maxRho = (xRange.last * cos(angleRadians).toFloat() +
      yRange.last * sin(angleRadians).toFloat()).roundToInt()
    val rhoRange = MathUtils.intRange(minRho, maxRho)

    // reallocate the histogram if its size does not match
    val rhoRangeSize = rhoRange.last - rhoRange.first + 1
    // The histogram stays on the detector and is reused as long as its size matches.
    if (detector.histogram.size != angleWidth * rhoRangeSize) {
      detector.histogram =
        IntArray(angleWidth * rhoRangeSize)
    }
    detector.scannerUtils.houghTransform(
      photoEdges.edges,
      photoEdges.width,
      xRange.start,
      xRange.last,
      yRange.start,
      yRange.last,
      angleDelta,
      angleTolerance,
      rhoRange.start,
      detector.histogram,
      rhoRangeSize
    )

    // Reset candidate edges
    val candidateEdges: ArrayList<EdgeCandidate> = detector.candidateEdges
    candidateEdges.clear()
    // A cell needs strictly more votes than a quarter of the shorter side, for example more than
    // 120 on a 640×480 map.
    val totalValuesInWindow = Math.min(photoEdges.width, photoEdges.height) / 4
    val localMaxIndices = ArrayList<Int>()

    // Collect histogram cells above the threshold that are local maxima
    var maxIndex: Int
    val histogram = detector.histogram
    for (a in 0 until angleWidth) for (r in 0 until rhoRangeSize) {
      // Cells are stored rho-major as angle + rho × angleWidth, so ±1 moves one degree and
      // ±angleWidth moves one rho step.
      maxIndex = a + r * angleWidth
      if (histogram[maxIndex] > totalValuesInWindow) {
        val center = maxIndex
        val top = center - angleWidth
        val bottom = center + angleWidth
        val left = center - 1
        val right = center + 1

        // Cells on the border of the histogram are never taken as local maxima.
        val isLocalMaximum =
          r >= 1 && r < histogram.size / angleWidth - 1 && a >= 1 && a < angleWidth - 1 &&
            histogram[center] > histogram[top] &&
            histogram[center] > histogram[bottom] &&
            histogram[center] > histogram[left] &&
            histogram[center] > histogram[right]
        // The comparisons are strict, so a peak that ties a neighbour gives no candidate; the
        // bounds test runs first, which keeps the neighbour reads inside the array.
        if (isLocalMaximum) {
          localMaxIndices.add(maxIndex)
        }
      }
    }
    localMaxIndices.forEach { indexMax ->
      val yValue = rhoRange.first + indexMax / angleWidth
      val xValue = indexMax % angleWidth
      // Decoding reverses the layout: index 2105 with 21 columns is row 100 and column 5, so rho =
      // rhoRange.first + 100 and theta = 5 - 10 + 90 = 85 degrees for a top window.
      val currentTheta = (xValue - angleDelta + angleTolerance).toFloat()
      candidateEdges.add(
        EdgeCandidate(
          yValue,
          currentTheta * PI.toFloat() / 180,
          histogram[indexMax],
          photoEdges.width,
          photoEdges.height
        )
      )
    }
    // Repeatedly take the strongest candidate and drop the ones too close to it
    val uniqueCandidateEdges = ArrayList<EdgeCandidate>()
    // Kept lines must differ in distanceFromEdge by at least this gap, for example 24 when the
    // shorter side is 480.
    val centerOfWindow = Math.min(photoEdges.width, photoEdges.height) / 20
    var lastUniqueEdge: EdgeCandidate?
    var nextCandidates = candidateEdges
    while (uniqueCandidateEdges.size < maxLines && nextCandidates.size > 0) {
      // The non-null assertion holds because the loop runs only on a non-empty list, and on equal
      // counts the earliest candidate wins.
      lastUniqueEdge = nextCandidates.maxByOrNull { it.count }!!
      uniqueCandidateEdges.add(lastUniqueEdge)
      // Whenever the gap is positive, the chosen candidate has a difference of 0, so it drops out
      // together with its close neighbours.
      val readyForNext = nextCandidates.filter {
        it
          .distanceFromEdge
          .minus(lastUniqueEdge.distanceFromEdge)
          .absoluteValue >= centerOfWindow
      }
      nextCandidates = ArrayList(readyForNext)
    }
    // The fallback line carries a vote count of 0, and its theta is converted from degrees to
    // radians.
    if (uniqueCandidateEdges.isEmpty()) {
      uniqueCandidateEdges.add(
        EdgeCandidate(
          defaultRho,
          defaultTheta / 180f * PI.toFloat(),
          0,
          photoEdges.width,
          photoEdges.height
        )
      )
    }
    // A new list is returned on each call, while detector.candidateEdges still holds every local
    // maximum found by this call.
    return uniqueCandidateEdges
  }
}
