/*
 * Stylizes a bitmap with two TensorFlow Lite models loaded from the app's files directory under
 * RTSDK/AST. stylize first shrinks the content to 256 pixels and runs the predict model on it,
 * then blends that output with the style's stored bottleneck using the style's weight. The blend
 * and a 512-pixel copy of the content go into the transfer model. Its 512x512 float output becomes
 * a bitmap, which is scaled back to the content's size. Both models are built once in init and
 * reused for every call.
 */
package com.altarel.styletransfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.altarel.styletransfer.data.ModelExecutionResult
import com.altarel.styletransfer.data.ModelsInfo
import com.altarel.styletransfer.data.StyleInfo
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.tensorflow.lite.DataType
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.support.model.Model
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

internal class StyleTransferModel @Throws(IOException::class) constructor(context: Context, modelsInfo: ModelsInfo) {
    private val modelDir: File

    private val predictModel: PredictModel
    private val transferModel: TransferModel

    init {
        val astDir = File(context.filesDir, "RTSDK/AST/")
        modelDir = astDir

        // These are CPU options with four threads; the predict model always uses them, and the
        // transfer model falls back to them when the GPU delegate is unsupported.
        val baseOptions = Model.Options.Builder().setNumThreads(4).build()
        // The transfer model runs on the GPU when the device supports the delegate.
        val benchmarking_options: Model.Options = CompatibilityList().use { compatList ->
            if (compatList.isDelegateSupportedOnThisDevice) {
                Log.i("RT-AST", "AST - USE GPU")
                Model.Options.Builder().setDevice(Model.Device.GPU).build()
            } else {
                Log.i("RT-AST", "AST - USE CPU")
                baseOptions
            }
        }

        val predictModelFile = File(modelDir, modelsInfo.predictPath)
        val transferModelFile = File(modelDir, modelsInfo.transferPath)

        predictModel = PredictModel.create(context, predictModelFile, baseOptions)
        transferModel = TransferModel.create(context, transferModelFile, benchmarking_options)
    }

    private fun preprocessImage(image: Bitmap, size: Int): ByteBuffer {
        val preprocessedBitmap = ImagePreprocessor.resize(image, size)
        val result = ImagePreprocessor.toNormalizedBuffer(preprocessedBitmap)

        // Only a bitmap created here is recycled, because the caller's input must survive: stylize
        // preprocesses the same content twice.
        if (preprocessedBitmap != image) {
            preprocessedBitmap.recycle()
        }

        return result
    }

    private fun predictStyle(styleImageArray: ByteBuffer): TensorBuffer {
        // The fixed 1x256x256x3 float shape means the buffer passed here must come from
        // preprocessing at size 256.
        val input = TensorBuffer.createFixedSize(intArrayOf(1, 256, 256, 3), DataType.FLOAT32)
        input.loadBuffer(styleImageArray)

        val output = predictModel.run(input)

        return output.outputBuffer
    }

    private fun runTransferModel(weightedStyle: FloatArray, contentImageArray: ByteBuffer): TensorBuffer {
        val styleImageInput = TensorBuffer.createFixedSize(intArrayOf(1, 1, 1, 100), DataType.FLOAT32)
        styleImageInput.loadArray(weightedStyle)

        val contentImageInput = TensorBuffer.createFixedSize(intArrayOf(1, 512, 512, 3), DataType.FLOAT32)
        contentImageInput.loadBuffer(contentImageArray)

        val output = transferModel.run(styleImageInput, contentImageInput)

        return output.outputBuffer
    }

    private fun computeWeightedStyle(content: Bitmap, styleInfo: StyleInfo): FloatArray {
        val contentImageArray = preprocessImage(content, 256)
        val styleBottleneck = styleInfo.bottleneck
        val contentBottleneck = predictStyle(contentImageArray).floatArray

        // This is a per-element linear blend: with w = 0.7, a style value of 1.0 and a content
        // value of 0.0 give 0.7, while w = 1 keeps the pure style; zip stops at the shorter of the
        // two arrays.
        val weightedStyle = styleBottleneck.zip(contentBottleneck).map { it.first * styleInfo.w + it.second * (1 - styleInfo.w) }.toFloatArray()

        return weightedStyle
    }

    fun tensorToBitmap(imageTensor: TensorBuffer, imageWidth: Int, imageHeight: Int): Bitmap {
        val pixels = IntArray(imageWidth * imageHeight)

        var imgTensorIdx = 0
        // The tensor is read as packed RGB floats in row-major order, three values per pixel, each
        // scaled by 255 and truncated, so 0.5 becomes 127.
        for (i in 0 until pixels.size) {
            val r = (255 * imageTensor.getFloatValue(imgTensorIdx++)).toInt()
            val g = (255 * imageTensor.getFloatValue(imgTensorIdx++)).toInt()
            val b = (255 * imageTensor.getFloatValue(imgTensorIdx++)).toInt()

            pixels[i] = Color.rgb(r, g, b)
        }

        val bmResult = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        bmResult.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight)
        return bmResult
    }

    fun stylize(content: Bitmap, styleInfo: StyleInfo): ModelExecutionResult {
        val weightedStyle = computeWeightedStyle(content, styleInfo)

        val contentImageArray = preprocessImage(content, 512)

        val outputImageRawArray = runTransferModel(weightedStyle, contentImageArray)

        val bmResult512 = tensorToBitmap(outputImageRawArray, 512, 512)

        // The result is scaled back to the original content size; the check below stops the
        // returned bitmap from being recycled when both references point to the same object.
        val bmResult = Bitmap.createScaledBitmap(bmResult512, content.width, content.height, true)

        if (bmResult512 != bmResult) {
            bmResult512.recycle()
        }

        return ModelExecutionResult(bmResult)
    }
}
