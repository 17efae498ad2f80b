package com.altarel.rtscannersdk

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import app.scanner.ScanContract
import com.altarel.rtscannersdk.ui.CropFragment
import com.altarel.rtscannersdk.ui.ScannerActivity
import com.altarel.rtscannersdk.ui.ScannerFragment
import com.altarel.rtscannersdk.ui.TextDetectionActivity
import com.ethiotelecom.androidsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A light page on a dark table, as the camera feed's one picture. */
    private fun providePicture(): File {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(30, 30, 30))
        Canvas(bitmap).drawRect(60f, 50f, 340f, 250f, Paint().apply { color = Color.rgb(235, 235, 235) })
        val feed = File(app.filesDir, "camera-feed").apply { mkdirs() }
        return File(feed, "page.jpg").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    private fun shown(activity: ScannerActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.rt_navigation_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun capturesAPageAndCropsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        providePicture()
        val activity = Robolectric.buildActivity(ScannerActivity::class.java,
            ScanContract().createIntent(app, ScanOptions())).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity) is ScannerFragment)

        // Holding the capture button takes the feed's picture and opens it in the crop screen
        activity.findViewById<View>(R.id.buttonCapture)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        waitFor { shown(activity) is CropFragment }
        assertTrue(shown(activity) is CropFragment)

        // Cropping stores the page and goes back to the scanner for the next one
        waitFor { activity.findViewById<View>(R.id.cropView)?.let { (it as com.altarel.rtscannersdk.ui.CropOverlayView).cropRectangle } != null }
        activity.findViewById<View>(R.id.cropButton).performClick()
        waitFor { shown(activity) is ScannerFragment }
        val scanner = shown(activity) as ScannerFragment
        assertEquals(1, scanner.viewModel.pages.size)
        assertTrue(File(scanner.viewModel.pages[0].path!!).length() > 0)
    }

    @Test
    fun withoutTheCameraItAsksForIt() {
        val activity = Robolectric.buildActivity(ScannerActivity::class.java,
            ScanContract().createIntent(app, ScanOptions())).setup().get()
        waitFor { shown(activity) is com.altarel.rtscannersdk.ui.FragmentPermissions }
        assertTrue(shown(activity) is com.altarel.rtscannersdk.ui.FragmentPermissions)
    }

    @Test
    fun readsTheTextOfAPage() {
        val picture = providePicture()
        val intent = Intent(app, TextDetectionActivity::class.java).putExtra("com.altarel.text.detector.extra",
            Bundle().apply { putString("com.altarel.text.detector.photo.uri", picture.toURI().toString()) })
        val activity = Robolectric.buildActivity(TextDetectionActivity::class.java, intent).setup().get()
        // The plain recognizer reads no text: the placeholder goes and the empty-text row shows
        waitFor { activity.findViewById<View>(R.id.placeholder)?.visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.placeholder).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.copyLayout).visibility)
    }
}
