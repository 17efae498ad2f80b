/*
 * Wraps a link list from the repository into a LinksLoaded result.
 */
package dorlevan

import com.gallavio.dorlevan.model.MediaSharedLink

object LinksMapper {
    fun toLinksLoaded(it: List<MediaSharedLink>): DorleVanViewModel.Result2 =
        DorleVanViewModel.Result2.LinksLoaded(it)
}
