/*
 * Subscribes a test observer to a View's click stream, clicks twice and expects two values, then
 * disposes and expects the click listener gone and the count unchanged after a further click.
 */
package app.view.clicks

import android.app.Application
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewClicksTest {

    @Test
    fun clicksAreEmittedUntilDisposed() {
        val view = View(RuntimeEnvironment.getApplication())
        val clicks = view.clicks().test()
        view.performClick()
        view.performClick()
        clicks.assertValueCount(2)

        clicks.dispose()
        // Disposal must detach the listener itself, not merely ignore later clicks.
        assertFalse(view.hasOnClickListeners())
        view.performClick()
        clicks.assertValueCount(2)
    }
}
