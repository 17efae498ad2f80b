/*
 * Opens a locally stored item, given its GUID, in a previewer, and the media type decides which
 * other items can be browsed with it. play turns the type into a numeric source flag and fetches
 * that source from the controller's task queue. It then resolves the GUID to an id in the source's
 * table and builds a query result provider, which it hands to Previewer. Any exception along this
 * path is logged and replaced by a localized message to the user.
 */
package app.localplayer

import app.display.ScreenContainer
import app.mediametadata.MediaMetadataUtils
import app.navigation.MediaItemOpener
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemIdArrayQueryResultProvider
import com.gallavio.client.controller.Previewer
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.SingleItemQueryResultProvider
import com.gallavio.client.controller.ThumbnailsGridViewController
import com.gallavio.client.source.FolderSource
import com.gallavio.media.model.Item
import com.gallavio.util.Logger
import java.util.Vector

/**
 *  A class defining a local item opener to support media players. For use with
 *  mediaType as an [String] value. For now, only supports "audio",
 *  "video" and "picture"
 */
class LocalItemPlayer : MediaItemOpener {
    override fun playItem(
        item: Item, 
        option: PreviewerOption, 
        fromFragment: ScreenContainer, 
        fromItemsCollection: List<Item>?
    ) {
        super<MediaItemOpener>.playItem(item, option, fromFragment, fromItemsCollection)
    }

    override fun play(
        itemGuid: String,
        mediaType: String,
        previewerOption: PreviewerOption,
        fromFragment: ScreenContainer,
        fromItemsCollection: List<Item>?
    ) {
        // Every exception from lookup, provider construction or previewing stops here, so callers
        // of play never see it.
        try {
            openItem(mediaType, itemGuid, previewerOption, fromFragment, fromItemsCollection)
        } catch (e: Exception) {
            showError(e)
        }
    }

    private fun showError(e: Exception) {
        Logger.errorWith("LocalItemPlayer") { errorMessage(e) }

        val localizedMsg =
            Controller.getInstance().storage.getString("cannot_display_local_item")
        Controller.getInstance().connectionProvider.showMessage(localizedMsg)
    }

    private fun errorMessage(e: Exception) = "Error while displaying local item: ${e}"

    /**
     * Unknown strings fall back to 256, like any unmatched type, so "document" takes the same
     * single-item path as audio. "picture" and "video" share 2048.
     */
    private fun mediaTypeToFlag(mediaType: String): Int =
        when (mediaType) {
            "audio" -> 512
            "picture", "video" -> 2048
            else -> 256
        }

    private fun openItem(
        mediaType: String,
        itemGuid: String,
        previewerOption: PreviewerOption,
        fromFragment: ScreenContainer,
        fromItemsCollection: List<Item>?
    ) {
        val sourceType = mediaTypeToFlag(mediaType)

        val syncSource = Controller.getInstance().taskQueue.getSource(sourceType)
        // A GUID with no row in this source's table ends the call silently, without the error
        // message.
        val id = MediaMetadataUtils.getIdByGuid(itemGuid, syncSource.table) ?: return

        val viewProvider =
            when (sourceType) {
                // Audio and unrecognised types show only the requested item, and
                // fromItemsCollection and the parent folder are ignored.
                256, 512 -> {
                    val provider = SingleItemQueryResultProvider(id, sourceType)
                    provider
                }
                else -> {
                    if (fromItemsCollection != null) {
                        // Translate the GUIDs of the given items into local ids of this source
                        val itemIds = fromItemsCollection
                            .map { it.guid }
                            .map { MediaMetadataUtils.getIdByGuid(it.toString(), syncSource.table) }
                        ItemIdArrayQueryResultProvider(Vector(itemIds)).withSortKey(id)
                    } else {
                        val isSlideshow = false
                        val key = id
                        // With no collection, the whole source is browsed in modification-date
                        // order, not as a slideshow, and the opened item's id is the sort key.
                        val syncMode = ThumbnailsGridViewController.ViewOrder.BY_MODIFICATION_DATE

                        val provider =
                            AndroidFullSourceQueryResultProvider(sourceType, isSlideshow, syncMode)
                        provider.sortKey = key

                        val parentFolderId = previewerOption.parentFolderId
                        // A parent folder in the option narrows the provider to that folder, which
                        // is looked up by its GUID.
                        if (parentFolderId !== null) {
                            val folder = FolderSource().getFolderByGuid(parentFolderId.toString())
                            provider.source = folder
                        }

                        provider
                    }
                }
            }

        // The provider is previewed against the same source whose table resolved the id.
        Previewer(syncSource, Controller.getInstance()).previewWithOption(
            viewProvider,
            -1,
            fromFragment,
            previewerOption
        )
    }

    companion object
}
