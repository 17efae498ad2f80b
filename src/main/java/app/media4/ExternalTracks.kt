package app.media4

import com.altarel.realtimes.sdksupport.StoryStyleTag

/**
 * Music tracks of the host app's music provider that stories use. Each track gets a gpid starting
 * with "external_track"; tracks are known here only while the provider is set.
 */
object ExternalTracks {
    private const val GPID_PREFIX = "external_track"

    // gpid -> the provider's track id
    private val tracks = LinkedHashMap<String, String>()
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

    /** Registers [track] and returns its gpid, or null without a track or a provider. */
    fun getTrackGpid(track: String?): String? {
        if (track == null || provider == null) return null
        val gpid = GPID_PREFIX + "_" + track
        synchronized(tracks) { tracks[gpid] = track }
        return gpid
    }

    fun getTrackInfo(gpid: String): String? = synchronized(tracks) { tracks[gpid] }

    fun hasTrack(gpid: String): Boolean = synchronized(tracks) { tracks.containsKey(gpid) }

    fun removeTrack(gpid: String) {
        synchronized(tracks) { tracks.remove(gpid) }
    }

    /** The registered tracks, gpid to track id. */
    fun getTrackState(): Map<String, String> = synchronized(tracks) { HashMap(tracks) }
}
