package app.media4

import android.app.Activity
import android.content.Intent
import com.altarel.IMP.medialibrary.MediaItem
import com.altarel.realtimes.sdksupport.StoryStyleTag
import com.altarel.util.URL

/**
 * Music tracks of the host app's music provider that stories use, as media items. Each track gets
 * a gpid starting with "external_track"; tracks are known here only while the provider is set.
 */
object ExternalTracks {
    private const val GPID_PREFIX = "external_track"

    private val tracks = LinkedHashMap<String, MediaItem>()
    private var provider: StoryStyleTag? = null

    val isSupported: Boolean
        get() = provider != null

    fun onTrackEvent(musicProvider: StoryStyleTag?) {
        provider = musicProvider
        if (musicProvider == null) {
            synchronized(tracks) { tracks.clear() }
        }
    }

    fun isExternalGpid(gpid: String): Boolean = gpid.startsWith(GPID_PREFIX)

    /** Registers the track at [track] (its uri) and returns its gpid, or null without a track or a provider. */
    fun getTrackGpid(track: String?): String? {
        if (track == null || provider == null) return null
        return register(track).globalPersistentID
    }

    /** The track the music picker returned in [data], registered; null unless the pick succeeded. */
    fun getMediaItemFromResult(resultCode: Int, data: Intent?): MediaItem? {
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null || provider == null) return null
        return register(uri.toString())
    }

    fun getTrackInfo(gpid: String): MediaItem? = getMediaItemByGpid(gpid)

    fun getMediaItemByGpid(gpid: String): MediaItem? = synchronized(tracks) { tracks[gpid] }

    fun getAllMediaItems(): List<MediaItem> = synchronized(tracks) { ArrayList(tracks.values) }

    fun hasTrack(gpid: String): Boolean = synchronized(tracks) { tracks.containsKey(gpid) }

    fun removeTrack(gpid: String) {
        synchronized(tracks) { tracks.remove(gpid) }
    }

    /** The registered tracks by gpid. */
    fun getTrackState(): Map<String, MediaItem> = synchronized(tracks) { HashMap(tracks) }

    private fun register(uri: String): MediaItem {
        val gpid = GPID_PREFIX + "_" + uri.hashCode().toUInt().toString(16)
        synchronized(tracks) {
            return tracks.getOrPut(gpid) {
                MediaItem().apply {
                    globalPersistentID = gpid
                    setAssetUrl(URL(uri))
                }
            }
        }
    }
}
