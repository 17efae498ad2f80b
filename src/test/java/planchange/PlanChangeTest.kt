/*
 * Walks a plan change through SubscriptionClient against the product server.
 * PaymentUrlProviderImpl fetches the payment URL for the plan "premium", and the transaction id is
 * read from that URL's query under the key the provider names. ChangePlanStatusCheckImpl then
 * checks that transaction; nothing is paid in between, so the result must be an Error status with
 * code AOC-1002.
 */
package planchange

import app.subscription.plans.SubscriptionClient
import com.gallavio.subscription.model.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.ProductServer
import server.basicAuthServiceCreator

/** A plan change: its payment page is fetched, and an unpaid transaction is not confirmed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlanChangeTest {

    @Test
    fun paymentPageThenUnpaidConfirmation() {
        ProductServer.start().addAccount("plan-user", "secret")
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val client = SubscriptionClient(basicAuthServiceCreator(url, "plan-user", "secret"))
        val plan = Plan().apply { name = "premium" }

        val paymentUrl = PaymentUrlProviderImpl(client).fetchPaymentUrl(plan).blockingGet()
        assertTrue(paymentUrl.contains("plan=premium"))
        // The query key comes from the provider, so the test does not hard-code it; the !! fails
        // the test if the URL lacks that parameter.
        val transactionId = android.net.Uri.parse(paymentUrl)
            .getQueryParameter(PaymentUrlProviderImpl(client).getTransactionIdKey())!!

        val status = ChangePlanStatusCheckImpl(client).checkStatus(plan, transactionId).blockingGet()
        assertEquals("AOC-1002", (status as ChangePlanStatus.Error).errorCode)
    }
}
