/*
 * Crops a four-cornered region out of a source bitmap with a perspective correction, enhances it,
 * saves it to the file named in the view model's saved state, and reports each stage through
 * cropState. The corners come as fractions of the bitmap size and are scaled to pixels before the
 * transform. Photos get a 25-pixel border trim, a saturation pass and a histogram-driven tone
 * curve handed to scannerUtils.autoenhance, while documents only get a saturation pass.
 * Intermediate bitmaps are recycled once the next one exists, so a bitmap must not be reused after
 * the step that replaces it.
 */
package com.altarel.rtscannersdk

import app.scanner.BitmapUtils
import app.scanner.CroppingState
import app.scanner.DocumentQuad
import app.scanner.EdgeDetectViewModel
import app.scanner.PerspectiveTransform
import app.scanner.Quadrilateral
import app.scanner.SaturationFilter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.util.Log
import math.MathUtils
import math.MathUtils as ClampUtils
import java.io.File
import kotlin.math.max
import kotlin.math.min

internal class CropAndEnhanceCoroutine(
    private val viewModel: EdgeDetectViewModel,
    private val source: Bitmap,
    private val cropRect: Quadrilateral,
    private val context: Context
) {
    fun invoke() {
        // Missing options fall back to a default ScanOptions; only ScanType.PHOTO takes the photo
        // path, and every other scan type is handled as a document.
        val options = viewModel.savedState.get<ScanOptions>("realtimes.scanner.options") ?: ScanOptions()
        val isPhoto = options.scanType == ScanType.PHOTO
        // Without a save file nothing after the crop runs and cropState is never updated.
        val cropFile = viewModel.savedState.get<String>("realtimes.scanner.crop.save.file")?.let { File(it) }

        val rect = DocumentQuad.QuadFactory.createQuad(cropRect.topLeft, cropRect.topRight, cropRect.bottomRight, cropRect.bottomLeft, source.width, source.height)
        val points = rect.toList()

        val detector = viewModel.detector
        val holder = viewModel

        val cropped = try {
            // Corners are fractions of the bitmap size, so (0.5, 0.25) on a 1000x800 source
            // becomes (500, 200).
            val source1 = points.map { point ->
                PointF(point.x * source.width, point.y * source.height)
            }

            val perspectiveTransformation = PerspectiveTransform(source1[0], source1[1], source1[2], source1[3])
            val perspectiveMatrix = perspectiveTransformation.matrix
            // The output size is the transform's width and height rounded to pixels, and the first
            // corner, rounded, gives the pixel offset passed to perspectiveCorrect.
            val destination = Bitmap.createBitmap(MathUtils.roundToPixels(perspectiveTransformation.width), MathUtils.roundToPixels(perspectiveTransformation.height), Bitmap.Config.ARGB_8888)
            val x = MathUtils.roundToPixels(source1[0].x)
            val y = MathUtils.roundToPixels(source1[0].y)
            holder.scannerUtils.perspectiveCorrect(source, destination, x, y, perspectiveMatrix)
            destination
        } catch (e: Exception) {
            Log.e("RT-SCANNER", "ERROR", e)
            null
        }

        if (cropped != null && cropFile != null) {

            viewModel.cropState.value = CroppingState(CropStatus.CROPPING_EDGES, null)

            val cropped2 = if (isPhoto) {
                // Only images over 100 px on both sides are trimmed, e.g. 800x600 becomes 750x550;
                // with that guard the require checks hold for 25 px insets.
                if (cropped.width > 100 && cropped.height > 100) {
                    // Trim a fixed border from each side of the photo
                    val insetX = 25
                    val insetY = 25

                    require(cropped.width > insetX * 2)
                    require(cropped.height > insetY * 2)

                    val newBitmap = Bitmap.createBitmap(cropped, insetX, insetY, cropped.width - (insetX * 2), cropped.height - (insetY * 2))
                    // createBitmap may hand back the same instance, so the old bitmap is recycled
                    // only when a new one was made.
                    if (newBitmap != cropped && !cropped.isRecycled) {
                        cropped.recycle()
                    }
                    newBitmap
                } else {
                    cropped
                }
            } else {
                cropped
            }

            val enhanced = if (isPhoto) {
                viewModel.cropState.value = CroppingState(CropStatus.ENHANCING_PHOTO_1, null)

                // cropped2 is recycled right after this call, so only saturated is used from here
                // on.
                val saturated = SaturationFilter.applySaturation(cropped2, 1.04f, 1.04f)
                cropped2.recycle()

                viewModel.cropState.value = CroppingState(CropStatus.ENHANCING_PHOTO_2, null)

                // Luminance histogram of the saturated bitmap
                val hist = IntArray(256)
                val totalPixels = saturated.width * saturated.height
                val pixels = IntArray(totalPixels)
                saturated.getPixels(pixels, 0, saturated.width, 0, 0, saturated.width, saturated.height)

                // The luma weights sum to one, so gray is at most 255 and grayIndex stays within
                // 0..255.
                for (i in 0 until totalPixels) {
                    val pixel = pixels[i]
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)
                    val gray = (0.299f * r + 0.587f * g + 0.114f * b)
                    val grayIndex = ((gray / 256f) * 256).toInt()
                    hist[grayIndex]++
                }

                val numBins = 4
                val bins = FloatArray(numBins)
                val binWidth = 256f / numBins.toFloat()

                // Four bins of 64 levels each, 0..63 into bin 0 up to 192..255 into bin 3; after
                // dividing by the total each bin is a fraction of all pixels.
                for (i in 0 until 256) {
                    val binIndex = (i / binWidth).toInt()
                    bins[binIndex] += hist[i].toFloat()
                }

                val totalBinSum = bins.sum()
                for (i in 0 until numBins) {
                    bins[i] /= totalBinSum
                }

                val targetProportion = 0.25f
                val averageBinProportionDiff = 0.6f

                val binProportionsRaw = FloatArray(numBins)
                val binProportions = FloatArray(numBins)

                // Each share is pulled 40% of the way toward 0.25 and then clamped to 0.2..0.3,
                // e.g. a share of 0.5 gives 0.4, clamped to 0.3.
                binProportionsRaw[0] = ((bins[0] - targetProportion) * averageBinProportionDiff) + targetProportion
                binProportionsRaw[1] = ((bins[1] - targetProportion) * averageBinProportionDiff) + targetProportion
                binProportionsRaw[2] = ((bins[2] - targetProportion) * averageBinProportionDiff) + targetProportion
                binProportionsRaw[3] = ((bins[3] - targetProportion) * averageBinProportionDiff) + targetProportion

                binProportions[0] = max(0.2f, min(0.3f, binProportionsRaw[0]))
                binProportions[1] = max(0.2f, min(0.3f, binProportionsRaw[1]))
                binProportions[2] = max(0.2f, min(0.3f, binProportionsRaw[2]))
                binProportions[3] = max(0.2f, min(0.3f, binProportionsRaw[3]))

                val totalProportion = binProportions[0] + binProportions[1] + binProportions[2] + binProportions[3]

                // Rebalance the clamped proportions so that they sum to one
                when {
                    (totalProportion > 1.0f) -> {
                        // Bins whose raw share exceeds 0.25 shrink in proportion to that excess,
                        // sized so raw shares for these bins plus clamped shares for the rest
                        // total one.
                        var shrinkableBins = 0.0f
                        var shrinkableBinAreas = 0.0f
                        for (i in 0 until numBins) {
                            if (binProportionsRaw[i] > targetProportion) {
                                shrinkableBins += binProportionsRaw[i]
                                shrinkableBinAreas += binProportionsRaw[i] - targetProportion
                            } else {
                                shrinkableBins += binProportions[i]
                            }
                        }

                        val reducutionAmount = shrinkableBins - 1.0f

                        for (i in 0 until numBins) {
                            if (binProportionsRaw[i] > targetProportion) {
                                binProportions[i] = binProportionsRaw[i] - (((binProportionsRaw[i] - targetProportion) / shrinkableBinAreas) * reducutionAmount)
                            }
                        }
                    }
                    (totalProportion < 1.0f) -> {
                        // Example: shares [0.5, 0.3, 0.1, 0.1] give raw [0.4, 0.28, 0.16, 0.16],
                        // clamped total 0.98; slackBins sums 0.3, 0.28 and the raw 0.16 twice to
                        // 0.9, and the missing 0.1 is split by distance below 0.25, giving bins 2
                        // and 3 0.21 each and a total of 1.0.
                        var slackBins = 0.0f
                        var slackBinAreas = 0.0f
                        for (i in 0 until numBins) {
                            if (binProportionsRaw[i] < targetProportion) {
                                slackBins += binProportionsRaw[i]
                                slackBinAreas += targetProportion - binProportionsRaw[i]
                            } else {
                                slackBins += binProportions[i]
                            }
                        }

                        val increaseAmount = 1.0f - slackBins

                        for (i in 0 until numBins) {
                            if (binProportionsRaw[i] < targetProportion) {
                                binProportions[i] = binProportionsRaw[i] + (((targetProportion - binProportionsRaw[i]) / slackBinAreas) * increaseAmount)
                            }
                        }
                    }
                }

                // Boundaries of the tone curve; with [0.3, 0.28, 0.21, 0.21] they are 0, 0.3,
                // 0.58, 0.79 and 1.
                val cumulativeBinProportions = FloatArray(numBins + 1)
                cumulativeBinProportions[0] = 0f
                cumulativeBinProportions[1] = cumulativeBinProportions[0] + binProportions[0]
                cumulativeBinProportions[2] = cumulativeBinProportions[1] + binProportions[1]
                cumulativeBinProportions[3] = cumulativeBinProportions[2] + binProportions[2]
                cumulativeBinProportions[4] = 1.0f

                // hist holds counts, so the loop stops at the first non-empty level among 0..19
                // and minV ends one below it, e.g. levels 0..4 empty and 5 filled give 4; maxV
                // does the same downward over 255..236.
                var minV = 0f
                for (i in 0 until 20) {
                    if (hist[i] >= 0.0005f) {
                        break
                    }
                    minV = i.toFloat()
                }

                var maxV = 255f
                for (i in 255 downTo 236) {
                    if (hist[i] >= 0.0005f) {
                        break
                    }
                    maxV = i.toFloat()
                }

                val startAmount = cumulativeBinProportions[0]
                val endAmount = cumulativeBinProportions[4]
                val q1Amount = cumulativeBinProportions[1]
                val q2Amount = cumulativeBinProportions[2]
                val q3Amount = cumulativeBinProportions[3]

                val numItems = 256
                val minI = Math.round(minV)
                val maxI = Math.round(maxV)

                // Piecewise-linear tone curve through the cumulative quartile proportions
                val lookup = FloatArray(256)

                // Levels below minI keep the array's default of 0, and this first segment climbs
                // from startAmount at minI toward q1Amount at 64 without going through
                // ClampUtils.limit.
                var i = minI
                val q1Amp = (q1Amount - startAmount)
                while (i < 64) {
                    val f = ((i - minI) / (64.0f - minI))
                    lookup[i] = (startAmount + f * q1Amp) * 255
                    i += 1
                }
                val q2Amp = (q2Amount - q1Amount)
                // Each middle segment maps 64 levels linearly between two boundaries times 255,
                // e.g. level 64 with q1Amount 0.3 gives 76.5, then passes through ClampUtils.limit
                // with 255 as the bound.
                for (i in 64 until 128) {
                    val f = ((i - 64) / 64.0f)
                    val lut = (q1Amount + f * q2Amp) * 255
                    lookup[i] = ClampUtils.limit(lut, numItems - 1f)
                }
                val q3Amp = (q3Amount - q2Amount)
                for (i in 128 until 192) {
                    val f = ((i - 128) / 64.0f)
                    val lut = (q2Amount + f * q3Amp) * 255
                    lookup[i] = ClampUtils.limit(lut, numItems - 1f)
                }

                val endAmp = (endAmount - q3Amount)
                // The slope is stretched so f nears 1 at maxI rather than at 255, e.g. maxI 250
                // gives 58/59 there; levels above maxI are set straight to 255.
                for (i in 192..maxI) {
                    val f = ((i - 192) / (64.0f - (255 - maxI)))
                    val lut = (q3Amount + f * endAmp) * 255
                    lookup[i] = ClampUtils.limit(lut, numItems - 1f)
                }

                for (i in (maxI + 1) until numItems) {
                    lookup[i] = numItems - 1f
                }

                viewModel.cropState.value = CroppingState(CropStatus.ENHANCING_PHOTO_3, null)
                val cr = 1.1f
                // The table and a cr of 1.1 go to autoenhance along with saturated, which is the
                // bitmap this branch returns.
                viewModel.scannerUtils.autoenhance(saturated, saturated.width, saturated.height, lookup, cr)

                saturated
            } else {
                viewModel.cropState.value = CroppingState(CropStatus.ENHANCING_DOCUMENT, null)
                // Documents get only a saturation pass, with 1.0 and 1.06 as the factors and no
                // tone curve.
                val saturated = SaturationFilter.applySaturation(cropped2, 1.0f, 1.06f)
                cropped2.recycle()
                saturated
            }

            if (cropped2 != enhanced && !cropped2.isRecycled) {
                cropped2.recycle()
            }

            viewModel.cropState.value = CroppingState(CropStatus.SAVING, null)

            // enhanced is recycled right after saving, so observers only get the saved result's
            // string form through DONE.
            val cropped2uri = BitmapUtils.saveBitmap(context, enhanced, cropFile)
            enhanced.recycle()

            viewModel.cropState.value = CroppingState(CropStatus.DONE, cropped2uri.toString())
        }
    }
}
