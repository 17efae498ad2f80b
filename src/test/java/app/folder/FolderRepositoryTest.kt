package app.folder

import app.http.ServiceCreator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import server.DataEndpoints
import server.ProductServer

/** Folders and folder links through the folder repository, against the server stand-in. */
class FolderRepositoryTest {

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
    fun createsRenamesSharesAndUnsharesAFolder() {
        ProductServer.start().addAccount("folder-links-user", "secret")
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val repository = FolderRepositoryImpl(creator(url, "folder-links-user", "secret"))

        assertTrue(repository.getRootFolder().blockingGet().single().isMagic)
        val id = repository.createFolder("Trips", DataEndpoints.ROOT_ID).blockingGet().id
        repository.renameFolder(id, "Holidays").blockingGet()
        val link = repository.createPasswordLink(id, "pw", null, null).blockingGet()

        val links = repository.getLinks().blockingGet()
        assertEquals(listOf(link), links.map { it.url })
        assertTrue(links.single().password)
        val folder = repository.getFolders(listOf(id)).blockingGet().single()
        assertEquals("Holidays", folder.name)
        assertEquals(links.single().id, folder.linkid)

        repository.deleteLinks(listOf(id)).blockingAwait()
        assertEquals(emptyList<Any>(), repository.getLinks().blockingGet())
        assertNull(repository.listFolder(DataEndpoints.ROOT_ID).blockingGet().single().linkid)
    }
}
