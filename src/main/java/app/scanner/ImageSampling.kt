package app.scanner

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import callback.ProgressCallback
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

fun computeSampleSize(context: Context, sourcePhotoUris: List<Uri>): Int {
	val contentResolver = context.contentResolver
	// An empty list returns 400 without opening any stream.
	val dimensions = if (sourcePhotoUris.isEmpty()) return 400 else sourcePhotoUris.map { uri ->
		val options = BitmapFactory.Options().apply {
			// Only the bounds are decoded, so no pixel memory is allocated per image.
			inJustDecodeBounds = true
		}

		contentResolver.openInputStream(uri).use {
			BitmapFactory.decodeStream(it, null, options)
		}

		Pair(options.outWidth, options.outHeight)
	}

	val averageWidth = dimensions.map { it.first } .average()
	val outlierDistance = dimensions.map { (width, _) ->
		abs(width - averageWidth)
	} .max()

	// Averages the widths whose distance from the mean is below outlierDistance, or all widths when
	// none is (all equal, or all equally far from the mean, e.g. two photos).
	val widths = dimensions.map { it.first }
	return widths
		.filter { abs(it - averageWidth) < outlierDistance }
		.ifEmpty { widths }
		.average()
		.roundToInt()
}

/**
 * The caller suspends until the callback has returned inside the given context.
 */
internal suspend inline fun ProgressCallback.runOnDefaultDispatcher(
	progress: Double,
	error: Throwable?
) {
	return withContext(Dispatchers.Default) {
		invoke(progress, error)
	}
}
