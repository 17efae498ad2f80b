/*
 * Feeds ZalleRiaPresenter one list of addresses, a fixed availability and delay, and an optional
 * last sign-in time, then collects each visible flag it emits. An expected list holds one value
 * when a state is emitted and none while the delay runs.
 */
package zalleria

import android.os.Looper
import app.store.SharedPrefsStore
import androidx.test.core.app.ApplicationProvider
import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The e-mail validation invite: shown while an address awaits validation and editing is on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ZalleRiaPresenterTest {

    private class Status(override val isAvailable: Boolean, override val initialDelayMinutes: Int) : ZalleRiaStatus

    private fun visibility(emails: List<Email>, status: ZalleRiaStatus, lastAuth: Long?): List<Boolean> {
        val store = SharedPrefsStore(ApplicationProvider.getApplicationContext())
        // Without a time nothing is stored, so the first three cases run with no sign-in recorded
        // by this helper.
        lastAuth?.let { store.put("STORE_KEY_LAST_AUTH_TIMESTAMP", it) }
        val seen = mutableListOf<Boolean>()
        val subscription = ZalleRiaPresenter(Observable.just(emails), status, store).observeStates()
            .subscribe { seen.add(it.visible) }
        // The wait is 300 ms, far below the 5-minute delay of the last case, so that case sees no
        // state at all.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        subscription.dispose()
        return seen
    }

    @Test
    fun invitesWhileAnAddressAwaitsValidation() {
        val pending = listOf(Email("a@example.com", Email.Status.VALIDATING, true))
        // An address in VALIDATING, with availability on and no delay, gives exactly one state,
        // and it is visible.
        assertEquals(listOf(true), visibility(pending, Status(true, 0), null))
        assertEquals(listOf(false), visibility(listOf(Email("a@example.com", Email.Status.VALID, true)), Status(true, 0), null))
        assertEquals(listOf(false), visibility(pending, Status(false, 0), null))
        // The invite waits the configured minutes after the last sign-in
        assertEquals(emptyList<Boolean>(), visibility(pending, Status(true, 5), System.currentTimeMillis()))
    }
}
