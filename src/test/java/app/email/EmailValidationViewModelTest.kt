/*
 * Tests the email validation view model against an in-memory repository. The fake repository is
 * shared by the view model and its use cases, and only the send result varies between tests. One
 * test saves an address and expects it in the state, with the send button and the invalid icon,
 * plus an update effect. The other makes sending fail with a server error and expects a generic
 * error effect.
 */
package app.email

import android.app.Application
import app.email2.EmailRepository
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCases
import com.gallavio.android.AndroidLocalization
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmailValidationViewModelTest {

    /**
     * Saving echoes the address back as not yet validated; the user's email list is empty,
     * observing and confirming never emit, and sending returns whatever Single the test supplies.
     */
    private class Emails(private val send: Single<Email>) : EmailRepository {
        override fun saveEmail(address: String) = Single.just(Email(address, Email.Status.NOT_YET_VALIDATED, false))
        override fun getUserEmails(): Observable<List<Email>> = Observable.just(emptyList())
        override fun observeUserEmails(): Observable<List<Email>> = Observable.never()
        override fun confirmEmail(token: String): Single<Email> = Single.never()
        override fun sendValidationEmail() = send
    }

    private fun viewModel(send: Single<Email>): EmailValidationViewModel {
        val emails = Emails(send)
        // The same fake backs both the view model and its use cases, so a save seen by one is seen
        // by the other.
        return EmailValidationViewModel(emails, AndroidLocalization(RuntimeEnvironment.getApplication()), EmailValidationUseCases(emails))
    }

    @Test
    fun savedEmailIsShownWithItsSendButtonAndAnnounced() {
        // Sending never completes here, so only the save path can produce states and effects.
        val viewModel = viewModel(Single.never())
        // The effects observer subscribes before any intent is processed, so the first effect is
        // not missed.
        val effects = viewModel.getEffects().test()
        viewModel.processIntents(Observable.just(EmailEvent.SaveEmail("ann@example.com")))

        val state = viewModel.getStates().filter { it.mainEmailText == "ann@example.com" }
            .timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(state.sendEmailButtonVisible)
        // A not-yet-validated email is shown with the invalid status icon.
        assertEquals(R.drawable.email_status_invalid, state.icon)
        effects.awaitCount(1)
        assertTrue(effects.values()[0] is EmailValidationResult.EmailUpdatedResult)
    }

    @Test
    fun serverErrorOnSendingBecomesAnErrorEffect() {
        val viewModel = viewModel(Single.error(SAPIException("EMAIL-1", "refused")))
        val effects = viewModel.getEffects().test()
        // Sending is the only fake call that fails, so the error effect after Dismiss must come
        // from sendValidationEmail.
        viewModel.processIntents(Observable.just(EmailEvent.Dismiss))

        effects.awaitCount(1)
        // The server's own message, refused, is not shown; the error maps to the generic message
        // key.
        assertEquals(EmailValidationResult.ErrorResult("user_message_for_error__generic"), effects.values()[0])
        val state = viewModel.getStates().filter { !it.loading }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        // The fake's user email list is empty, so the settled state shows an empty address.
        assertEquals("", state.mainEmailText)
    }
}
