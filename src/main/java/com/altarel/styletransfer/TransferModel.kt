package com.altarel.styletransfer

import android.content.Context
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.model.Model
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Wrapper around a TensorFlow Lite model with two inputs.
 */
class TransferModel
/** Builds a model instance from a given model file, [File]. */
@Throws(IOException::class) constructor(context: Context, f: File, options: Model.Options) {
    class Output(model: Model) {
        val outputBuffer: TensorBuffer

        fun toMap(): Map<Int, Any> = hashMapOf(
            0 to this.outputBuffer.buffer,
        )

        init {
            // Sized from the shape of output tensor 0, as FLOAT32, once per run.
            this.outputBuffer = TensorBuffer.createFixedSize(model.getOutputTensorShape(0), DataType.FLOAT32)
        }
    }

    private val model: Model

    /** Loads the model from a TF model file, [File]. */
    @Throws(IOException::class)
    private fun loadModelFile(context: Context, modelFile: File): MappedByteBuffer {
        // Maps the whole model file read-only from offset 0.
        return FileInputStream(modelFile).use { it.channel
            .map(FileChannel.MapMode.READ_ONLY, 0, modelFile.length()) }
    }

    fun run(inputFeature0: TensorBuffer, inputFeature1: TensorBuffer): Output {
        // New Output per run, so results from earlier runs stay intact.
        val outputs = Output(model)
        // Array order sets the input index: inputFeature0 goes to 0 and inputFeature1 to 1.
        // Swapping them feeds the wrong tensors.
        val inputArray = arrayOf(inputFeature0.buffer, inputFeature1.buffer)
        val outputMap = outputs.toMap()
        // Results land in outputBuffer through map key 0.
        model.run(inputArray, outputMap)
        return outputs
    }

    init {
        // Throws IOException if the file cannot be opened or mapped; the canonical path names the
        // model.
        model = Model.createModel(
            this.loadModelFile(context, f), f.canonicalPath,
            options,
        )
    }

    companion object {
        /**
         * Creates a model instance based on the settings in [Model.Options].
         * @param context [Context] of the calling application.
         * @param f [File] of the model.
         * @param options inference configuration for the model.
         * @return A new model instance.
         */
        @Throws(IOException::class)
        fun create(context: Context, f: File, options: Model.Options): TransferModel {
            // Same as the constructor; it exists as a named factory.
            return TransferModel(context, f, options)
        }
    }
}
