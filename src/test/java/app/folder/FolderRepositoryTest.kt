/*
 * Runs a full folder lifecycle for one account. It creates a folder under the root, renames it and
 * shares it through a password link, then checks the link list and the folder's link id. It then
 * removes the link and checks that the link list and the root listing no longer show it.
 */
package app.folder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import server.DataEndpoints
import server.ProductServer
import server.basicAuthServiceCreator

/** Folders and folder links through the folder repository, against the server stand-in. */
class FolderRepositoryTest {

    @Test
    fun createsRenamesSharesAndUnsharesAFolder() {
        // The account is registered on the local server before any repository call authenticates
        // with it.
        ProductServer.start().addAccount("folder-links-user", "secret")
        // The server port comes from the androidsync.server.port system property, falling back to
        // the server's default port.
        val url = "http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT) + "/"
        val repository = FolderRepositoryImpl(basicAuthServiceCreator(url, "folder-links-user", "secret"))

        // The root request yields a single folder, and it must be the magic one.
        assertTrue(repository.getRootFolder().blockingGet().single().isMagic)
        val id = repository.createFolder("Trips", DataEndpoints.ROOT_ID).blockingGet().id
        repository.renameFolder(id, "Holidays").blockingGet()
        val link = repository.createPasswordLink(id, "pw", null, null).blockingGet()

        val links = repository.getLinks().blockingGet()
        // The stored link URL must equal the one returned when the link was created.
        assertEquals(listOf(link), links.map { it.url })
        assertTrue(links.single().password)
        val folder = repository.getFolders(listOf(id)).blockingGet().single()
        assertEquals("Holidays", folder.name)
        // The folder's linkid ties it to the one link just made.
        assertEquals(links.single().id, folder.linkid)

        // Links are deleted by folder id, not by link id.
        repository.deleteLinks(listOf(id)).blockingAwait()
        assertEquals(emptyList<Any>(), repository.getLinks().blockingGet())
        // After deletion the root holds a single folder, whose linkid is null again.
        assertNull(repository.listFolder(DataEndpoints.ROOT_ID).blockingGet().single().linkid)
    }
}
