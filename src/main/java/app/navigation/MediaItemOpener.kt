package app.navigation

import app.display.ScreenContainer
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.media.model.Item

/**
 * Opens a media item in its previewer or player, from a loaded item or from its guid and media
 * type; items, when given, are the collection the previewer pages through.
 */
interface MediaItemOpener {

    fun playItem(item: Item, option: PreviewerOption = PreviewerOption(), fragment: ScreenContainer,
                 items: List<Item>? = null) {
        play(item.guid.toString(), item.mediatype.value, option, fragment, items)
    }

    fun play(itemGuid: String, mediaType: String, option: PreviewerOption, fragment: ScreenContainer,
             items: List<Item>? = null)
}
