/*
 * Wraps a cursor-fetched link list into a MoreLinksLoaded result, which reduce appends.
 */
package dorlevan

import com.gallavio.dorlevan.model.MediaSharedLink

object MoreLinksMapper {
    fun toMoreLinksLoaded(it: List<MediaSharedLink>): DorleVanViewModel.Result2 =
        DorleVanViewModel.Result2.MoreLinksLoaded(it)
}
