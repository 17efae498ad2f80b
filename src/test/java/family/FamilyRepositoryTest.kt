package family

import app.http.ServiceCreator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import server.ProductServer
import server.TopLevelEndpoints

/** Family sharing through the family repository, against the server stand-in. */
// Robolectric, like the other server tests, so that one ProductServer runs in the sandbox
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FamilyRepositoryTest {

    private fun creator(url: String, user: String, password: String) = object : ServiceCreator {
        override fun <T> createService(service: Class<T>): T = createService(service, url)
        override fun <T> createService(service: Class<T>, baseUrl: String): T {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build())
            }.build()
            return Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build().create(service)
        }
    }

    @Test
    fun sharesAndUnsharesItems() {
        val server = ProductServer.start()
        server.addAccount("family-user", "secret")
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val repository = FamilyRepositoryImpl(creator(url, "family-user", "secret"))

        repository.postToFamily(listOf(11L, 12L, 13L)).blockingAwait()
        repository.removeFromFamily(listOf(12L)).blockingAwait()
        assertEquals(setOf(11L, 13L), TopLevelEndpoints.familyItems("family-user"))

        // A wrong password is refused and changes nothing
        val refused = runCatching {
            FamilyRepositoryImpl(creator(url, "family-user", "wrong")).postToFamily(listOf(14L)).blockingAwait()
        }.exceptionOrNull()
        assertTrue(refused is HttpException && refused.code() == 401)
        assertEquals(setOf(11L, 13L), TopLevelEndpoints.familyItems("family-user"))
    }
}
