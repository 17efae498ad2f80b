/*
 * Drives the scanner activity under Robolectric with native graphics. With camera permission, a
 * capture press moves navigation from the scanner screen to the crop screen and passes the
 * captured file's URI as an argument. Without permission, the permission screen is shown. Text
 * detection on a blank bitmap is expected to report no error and empty text. The picture written
 * to the camera-feed folder is what the capture should copy, so its length is compared with the
 * saved scan. waitFor advances the main looper between checks, since navigation and detection
 * finish asynchronously.
 */
package com.altarel.rtscannersdk

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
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
import app.scanner.TextDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.ethiotelecom.androidsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        // The light rectangle is inset on every side of the dark frame, giving a page of 280 by
        // 200 pixels at (60, 50) with clear edges.
        Canvas(bitmap).drawRect(60f, 50f, 340f, 250f, Paint().apply { color = Color.rgb(235, 235, 235) })
        val feed = File(app.filesDir, "camera-feed").apply { mkdirs() }
        // Saved as JPEG at quality 95; this file's byte length is what the capture test later
        // compares.
        return File(feed, "page.jpg").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /**
     * The nav host's primary navigation fragment is the screen the navigation graph currently
     * shows.
     */
    private fun shown(activity: ScannerActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.rt_navigation_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    /**
     * Each of the 200 rounds advances the main looper by 100 ms and sleeps 20 ms of real time.
     * Background work therefore gets about 20 simulated seconds and at least 4 real ones. On
     * timeout it returns silently, leaving the next assert to report the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun capturesAPageAndOpensItForCropping() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val picture = providePicture()
        val activity = Robolectric.buildActivity(ScannerActivity::class.java,
            ScanContract().createIntent(app, ScanOptions())).setup().get()
        // Idling runs the pending navigation so the start screen is in place before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity) is ScannerFragment)

        // Holding the capture button takes the feed's picture and opens it in the crop screen
        activity.findViewById<View>(R.id.buttonCapture)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        waitFor { shown(activity) is CropFragment }
        assertTrue(shown(activity) is CropFragment)

        // The picture taken is the feed's picture, under the scanner's capture name
        val taken = File(app.cacheDir, "RTSDK/scans/scan.jpg")
        assertEquals(picture.length(), taken.length())
        assertEquals(android.net.Uri.fromFile(taken).toString(),
            shown(activity)!!.requireArguments().getString("photoUri"))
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
        val page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        var result: TextDetector.DetectionResult? = null
        GlobalScope.launch(Dispatchers.Default) {
            // The callback runs on a background dispatcher, so the test thread polls result
            // through waitFor.
            DetectTextAsyncContinuation(TextDetector(page)) { result = it }.run()
        }
        waitFor { result != null }
        // The plain recognizer reads no text, and that is no error
        assertNull(result!!.error)
        assertEquals("", result!!.text!!.text)
    }
}
