/*
 * Runs the upload dismissal store on a clock that reads a local variable, so the test can move
 * time by hand. A dismissal still counts one millisecond before seven days have passed and no
 * longer counts at exactly seven days. Clearing removes a fresh dismissal at once.
 */
package com.gallavio.dal

import androidx.test.core.app.ApplicationProvider
import app.store.SharedPrefsStore
import com.gallavio.util.Clock
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DismissTimestampStoreTest {

    @Test
    fun dismissalHoldsForSevenDaysOnly() {
        var now = 1_000L
        val store = object : UploadDismissTimestampStore(SharedPrefsStore(ApplicationProvider.getApplicationContext()), Clock { now }) {}
        assertFalse(store.wasRecentlyDismissed())

        store.markDismissed()
        now += TimeUnit.DAYS.toMillis(7) - 1
        assertTrue(store.wasRecentlyDismissed())
        now += 1
        assertFalse(store.wasRecentlyDismissed())

        store.markDismissed()
        store.clearDismissed()
        assertFalse(store.wasRecentlyDismissed())
    }
}
