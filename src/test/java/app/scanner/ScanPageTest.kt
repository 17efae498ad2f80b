/*
 * Tests the document scanner's image steps on a synthetic page: a light rectangle on a dark 400 by
 * 300 background. Edge detection must find the rectangle's corners as fractions of the image size.
 * Crop and enhance runs the scanner's internal coroutine by reflection and checks the saved file's
 * size and colour. PDF page width is checked on photo sets with one odd width.
 */
package app.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.altarel.rtscannersdk.CropStatus
import com.altarel.rtscannersdk.ScanOptions
import com.altarel.rtscannersdk.ScanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPageTest {

    /** A light page (60,50)-(340,250) on a dark table, 400 x 300. */
    private fun page(): Bitmap {
        // 400 by 300, with the page from (60,50) to (340,250), so the page is 280 by 200.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(30, 30, 30))
        Canvas(bitmap).drawRect(60f, 50f, 340f, 250f, Paint().apply { color = Color.rgb(235, 235, 235) })
        return bitmap
    }

    @Test
    fun detectsThePageCorners() = runBlocking {
        val viewModel = EdgeDetectViewModel(SavedStateHandle())
        viewModel.detectEdges(page())
        // The view model holds the detected quad once detectEdges returns.
        val quad = viewModel.edgesState.value!!
        fun near(p: PointF, x: Float, y: Float) =
            assertTrue("$p", Math.abs(p.x - x) < 0.03f && Math.abs(p.y - y) < 0.03f)
        // Corners are fractions of the image size, so 60/400 is 0.15 and 50/300 is 1/6.
        near(quad.topLeft, 60 / 400f, 50 / 300f)
        near(quad.topRight, 340 / 400f, 50 / 300f)
        near(quad.bottomRight, 340 / 400f, 250 / 300f)
        near(quad.bottomLeft, 60 / 400f, 250 / 300f)
    }

    @Test
    fun cropsAndEnhancesThePhoto() {
        val file = File.createTempFile("crop", ".jpg")
        // The saved state gives the crop its scan options and the file the result is written to.
        val viewModel = EdgeDetectViewModel(SavedStateHandle(mapOf(
            "realtimes.scanner.options" to ScanOptions(ScanType.PHOTO),
            "realtimes.scanner.crop.save.file" to file.path)))
        // The quad matches the page exactly: 0.15 and 0.85 of 400 are 60 and 340, and 1/6 and 5/6
        // of 300 are 50 and 250.
        val quad = Quadrilateral(400, 300, listOf(PointF(0.15f, 1 / 6f), PointF(0.85f, 1 / 6f),
            PointF(0.85f, 5 / 6f), PointF(0.15f, 5 / 6f)))
        // CropAndEnhanceCoroutine is internal to the scanner (CropFragment runs it)
        val crop = Class.forName("com.altarel.rtscannersdk.CropAndEnhanceCoroutine").constructors[0]
            .newInstance(viewModel, page(), quad, ApplicationProvider.getApplicationContext())
        // Calling invoke runs the crop on this thread and writes the file before the asserts.
        crop.javaClass.getMethod("invoke").invoke(crop)

        // The view model reports the crop as done.
        assertEquals(CropStatus.DONE, viewModel.cropState.value.progress)
        val saved = file.inputStream().use { BitmapFactory.decodeStream(it) }
        // 280 x 200 of page, less the 25 px photo border on each side
        assertEquals(230, saved.width)
        assertEquals(150, saved.height)
        // (115,75) is the centre of the 230 by 150 result, and it must still be the light page.
        assertTrue(Color.red(saved.getPixel(115, 75)) > 200)
    }

    @Test
    fun pdfPagesTakeTheWidthOfMostPhotosNotOfTheOutlier() {
        fun photo(width: Int): android.net.Uri {
            val file = File.createTempFile("page", ".png")
            file.outputStream().use { Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            return android.net.Uri.fromFile(file)
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val narrow = photo(100)
        // The expected values match the median width: for 100, 100 and 400 the middle value is
        // 100, so the outlier is ignored.
        assertEquals(100, computeSampleSize(context, listOf(narrow, narrow, photo(400))))
        // With two photos, 100 and 300, the expected 200 is their mean.
        assertEquals(200, computeSampleSize(context, listOf(narrow, photo(300))))
    }
}
