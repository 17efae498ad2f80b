/*
 * Exercises the family repository end to end against the in-process product server: an account is
 * registered, three item ids are shared, one is removed, and the server's family set is read
 * directly through TopLevelEndpoints. A second repository built with a wrong password then has to
 * get a 401 from the server while the set stays as it was.
 */
package family

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import server.ProductServer
import server.basicAuthServiceCreator
import server.TopLevelEndpoints

/** Family sharing through the family repository, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FamilyRepositoryTest {

    @Test
    fun sharesAndUnsharesItems() {
        val server = ProductServer.start()
        server.addAccount("family-user", "secret")
        // The port comes from the androidsync.server.port system property when it is set,
        // otherwise from ProductServer.DEFAULT_PORT.
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val repository = FamilyRepositoryImpl(basicAuthServiceCreator(url, "family-user", "secret"))

        repository.postToFamily(listOf(11L, 12L, 13L)).blockingAwait()
        repository.removeFromFamily(listOf(12L)).blockingAwait()
        // Sharing 11, 12 and 13 and then removing 12 leaves {11, 13}; blockingAwait makes each
        // call finish before the next starts, so this order holds.
        assertEquals(setOf(11L, 13L), TopLevelEndpoints.familyItems("family-user"))

        // A wrong password is refused and changes nothing
        val refused = runCatching {
            FamilyRepositoryImpl(basicAuthServiceCreator(url, "family-user", "wrong")).postToFamily(listOf(14L)).blockingAwait()
        }.exceptionOrNull()
        assertTrue(refused is HttpException && refused.code() == 401)
        assertEquals(setOf(11L, 13L), TopLevelEndpoints.familyItems("family-user"))
    }
}
