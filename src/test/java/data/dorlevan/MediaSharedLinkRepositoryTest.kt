/*
 * Creates three share links on the local ProductServer, each from two item ids, and checks the
 * repository against them. A page limited to 2 is expected to hold the first two link ids in
 * creation order, each counting its 2 items. Deleting the first and third links leaves only the
 * second in an unlimited listing.
 */
package data.dorlevan

import com.gallavio.media.model.MediaItemsLinkPermissionsWrapper
import com.gallavio.media.model.SaveMediaSetFromMediaItemsRequest
import com.gallavio.media.sapi.MediaSapi
import com.gallavio.sapi.BaseApiWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.ProductServer
import server.basicAuthServiceCreator

/** The user's media share links: listed page by page and deleted, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaSharedLinkRepositoryTest {

    @Test
    fun listsAndDeletesLinks() {
        ProductServer.start().addAccount("links-user", "secret")
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val services = basicAuthServiceCreator(url, "links-user", "secret")
        val media = services.createService(MediaSapi::class.java)
        // The range gives 1, 2 and 3, so the links hold items 1 and 11, 2 and 12, and 3 and 13.
        val ids = (1..3L).map { item ->
            media.saveMediaSetFromMediaItems(BaseApiWrapper(SaveMediaSetFromMediaItemsRequest(
                MediaItemsLinkPermissionsWrapper(listOf(item, item + 10))))).blockingGet().setId
        }
        val repository = createRepository(services)

        val firstPage = repository.getDorleVan(limit = 2).blockingGet()
        assertEquals(ids.take(2), firstPage.map { it.linkId })
        assertEquals(2, firstPage[0].itemsCount)

        repository.deleteLinks(listOf(ids[0], ids[2])).blockingAwait()
        assertEquals(listOf(ids[1]), repository.getDorleVan().blockingGet().map { it.linkId })
    }
}
