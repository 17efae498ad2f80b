/*
 * Keeps the ordered list of video clips that make up a composition, reports their combined
 * duration and finds which clip plays at a given global time. The list sits in a value delegate
 * whose reads and writes take a fair read/write lock. Each clip holds a reference back to these
 * settings, so changing its start or end time updates the video state's duration and resets
 * trimming. updateVideoParts and initProperties seed the list with one clip built from the loaded
 * video source. indexAtTime combines the trim range, optional looping and an index offset to pick
 * a clip.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import delegates.nullableReference
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.PartChangeListener
import ly.img.android.pesdk.backend.model.VideoClip
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.WeakCallSet
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.wrap

open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The list of video parts.
   *
   * @see VideoClip
   */
  val parts: List<VideoClip>
    get() = videosValue

  /**
   * Returns the total duration of the video parts.
   */
  val totalDuration: Long
    get() = (parts.lastOrNull()?.globalEndTime ?: 0L) -
        (parts.firstOrNull()?.globalStartTime ?: 0L)

  /**
   * Set by markForUpdate so that updateVideoParts rebuilds or resets the first clip even when one
   * already exists; updateVideoParts clears it once it has run.
   */
  private var needsUpdate = false

  private val videoState: VideoState by lazy { getStateModel(VideoState::class.java) }
  private val trimSettings: TrimSettings by lazy { getStateModel(TrimSettings::class.java) }

  /**
   * The four lock functions make every read or write through the delegate hold partListLock, the
   * same lock the clips use for their neighbour links.
   */
  private var videosValue: DataSourceArrayList<VideoClip> by ValueDelegate(
      DataSourceArrayList<VideoClip>(true),
      DataSourceArrayList::class.java,
      RevertStrategy.NONE,
      true,
      arrayOf<String>(),
      null,
      // Functions to acquire and release a lock when reading or writing values through the delegate
      ::acquirePartListReadLock,
      ::releasePartListReadLock,
      ::acquirePartListWriteLock,
      ::releasePartListWriteLock
  )

  /**
   * Reentrant, so indexAtTime can take the read lock again while getPart already holds it.
   */
  private val partListLock = ReentrantReadWriteLock(true)

  /**
   * An empty list reports no changes; a single clip counts as a change only when it differs from
   * the loaded source or is trimmed.
   */
  override fun onHasChanges(): Boolean {
    val videoSource = getStateModel(LoadState::class.java).getVideoSource()
    val firstPart = parts.firstOrNull()

    return parts.size > 1
        || (firstPart != null && (firstPart.videoSource != videoSource || firstPart.isTrimmed))
  }

  protected final override fun isBaseUnlocked(): Boolean {
    return hasFeature(Feature.COMPOSITION)
  }

  /**
   * Acquires the read lock of the part list.
   */
  fun acquirePartListReadLock() {
    partListLock.readLock().lock()
  }

  /**
   * Releases the read lock of the part list.
   */
  fun releasePartListReadLock() {
    partListLock.readLock().unlock()
  }

  private fun acquirePartListWriteLock() {
    partListLock.writeLock().lock()
  }

  private fun releasePartListWriteLock() {
    partListLock.writeLock().unlock()
  }

  /**
   * Returns -1 when no clip matches. Example: three 2s clips, trim 1s to 5s, loop on, time 6s:
   * loopTime = (6-1)%4+1 = 2s; the scan gives clampedIndexStart 0, clampedIndexEnd 2 and
   * currentIndex 1.
   */
  private fun indexAtTime(atTimeInNano: Long, offset: Int, loop: Boolean, ignoreTrim: Boolean): Int {
    return partListLock.read {

      // Fetch the trimmed start and end time
      val startTime = if (ignoreTrim) 0L else trimSettings.clampedStartTime
      // A negative clamped end time means no end trim, so maxEndTime falls back to totalDuration.
      val endTime = trimSettings.clampedEndTime.takeIf { !ignoreTrim && it >= 0 }

      // Get the last available end time
      val maxEndTime = endTime ?: totalDuration

      // Adjust the time when the time should loop.
      // E.g.: when:
      //    - start time is 1 sec
      //    - end time is 4 sec
      //    - time is at 6 sec
      // loopTime will be 3.
      val loopTime = when {
        // coerceAtLeast(1) avoids a division by zero when the start and end of the range are
        // equal.
        loop -> (atTimeInNano - startTime) % (maxEndTime - startTime).coerceAtLeast(1) + startTime
        // The else branch returns from indexAtTime itself, because read is inline; its finally
        // block still releases the lock.
        startTime <= atTimeInNano && atTimeInNano <= maxEndTime -> atTimeInNano
        else -> return -1
      }

      val size = this.parts.size
      var globalTime = 0L

      var clampedIndexStart = -1
      var clampedIndexEnd = -1
      var currentIndex = -1

      for (i in 0 until size) {
        val videoPart = this.parts[i]

        // The first clip that ends at or after the trim start opens the allowed index range.
        if (videoPart.globalEndTime >= startTime && clampedIndexStart == -1) {
          clampedIndexStart = i
        }
        // globalTime is still this clip's start here, so this keeps the last clip that starts at
        // or before the end.
        if (globalTime <= maxEndTime) {
          clampedIndexEnd = i
        }

        // A time equal to a clip boundary selects the later clip, since its start equals that
        // time.
        if (globalTime <= loopTime) {
          currentIndex = i
        }

        globalTime += videoPart.duration
      }

      // Only reached with an empty list.
      if (currentIndex < 0) {
        return -1
      }

      // Without looping the offset is added directly; with looping the index is moved through wrap
      // relative to the first clip in range, using the number of clips in range.
      val resultIndex = if (loop) {
        clampedIndexStart + wrap(currentIndex + offset - clampedIndexStart,
            (clampedIndexEnd - clampedIndexStart + 1).coerceAtLeast(1))
      } else {
        currentIndex + offset
      }

      // Rejects offsets that step outside the clips covered by the trim range.
      if (resultIndex !in clampedIndexStart..clampedIndexEnd) {
        return -1
      }

      resultIndex
    }
  }

  /**
   * Get the corresponding video part at a presentationTime.
   *
   * @param atTimeInNano      specifies the time for which the video part is searched (in
   * nanoseconds)
   * @param offset          the offset from the current part to the resulting part
   * @param loop            specifies whether to loop the parts or not
   * @param ignoreTrim      indicates if the trim should be ignored
   * @return the video part for the given time or `null` if no part was found
   */
  fun getPart(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false, ignoreTrim: Boolean = false): VideoClip? {
    return partListLock.read {
      // getOrNull turns the -1 from indexAtTime into null.
      this.parts.getOrNull(indexAtTime(atTimeInNano, offset, loop, ignoreTrim))
    }
  }

  protected fun markForUpdate() {
    this.needsUpdate = true
  }

  /**
   * Reads the first clip under the read lock and returns early when one exists and no update is
   * marked. It also returns without clearing needsUpdate when there is no video source, and leaves
   * the list untouched for an empty source.
   */
  protected fun updateVideoParts() {
    // Check if a video part is available and sync if needs to be sync
    acquirePartListReadLock()
    val videoPart : VideoClip?
    try {
      parts
      videoPart = parts.firstOrNull()
    } finally {
      this@VideoCompositionSettings.releasePartListReadLock()
    }

    if (!needsUpdate && videoPart != null) {
      return
    }

    val source = getStateModel(LoadState::class.java).getVideoSource() ?: return

    if (source.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
      // A different source replaces the whole list with one fresh clip; the same source that is
      // trimmed gets that clip reset instead.
      if (videoPart?.videoSource != source) {
        partListLock.write {
          videosValue.clear()
          videosValue.add(CompositionPartImpl(VideoPart(source)).also {
            it.settings = this@VideoCompositionSettings
          })
        }
        notifyChanged("VideoCompositionSettings.VIDEO_LIST_CHANGED")
      } else if (videoPart!!.isTrimmed) {
        // Reset the part object
        videoPart.startTime = 0L
        // With endTime not above zero, duration falls back to the source duration. Each of these
        // two setters also calls onUpdateVideoTime, which resets the trim settings.
        videoPart.endTime = -1L
      }
      onUpdateVideoTime(false)
    }

    /** Unset dirty state */
    needsUpdate = false
  }

  /**
   * Sets the video duration to the last clip's global end minus one, or 1 with no clips; for
   * example, two 3s clips give 6s minus 1ns.
   */
  private fun onUpdateVideoTime(resetTrim: Boolean = true) {
    videoState.duration = parts.lastOrNull()?.let { it.globalEndTime - 1 } ?: 1L

    if (resetTrim) {
      trimSettings.setClampedStartTime(0L)
      trimSettings.setTrimEndTime(-1L)
    }
    notifyChanged("VideoCompositionSettings.VIDEO_START_TIME")
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun initProperties() {
    super.initProperties()

    // Check if a video is available and sync if needs to be sync
    val loadState = getStateModel(LoadState::class.java)
    val videoSource = loadState.getVideoSource()

    // Adds a clip only when the list is empty, so clips restored from a parcel are kept.
    if (videoSource != null && videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY && videosValue.size == 0) {
      val videoClip = CompositionPartImpl(VideoPart(videoSource))

      videosValue.add(videoClip)
    }
    // The settings reference is not written to the parcel, so each clip has to be attached again
    // here.
    for (part in videosValue) {
      (part as CompositionPartImpl).settings = this@VideoCompositionSettings
    }

    // Unlike onUpdateVideoTime, this uses the global end time without subtracting one, and -1 when
    // there are no clips.
    videoState.duration = parts.lastOrNull()?.globalEndTime ?: -1L
  }

  /**
   * Global times are not stored: a clip's global start is its previous clip's global end, so each
   * read walks back through the chain of previous clips.
   */
  private class CompositionPartImpl(videoPart: VideoPart, private val uuid: String = UUID.randomUUID().toString()) :
      DataSourceArrayList.ListElement<VideoClip>, Parcelable, VideoClip {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<VideoPart>(VideoPart::class.java.classLoader)!!,
        parcel.readString()!!)

    private val listeners = ListenerSet()

    /** The video source of this part. */
    override val videoSource: VideoSource = videoPart.part
    override val audioSource: AudioSource = AudioSource.create(videoSource)

    override var startTime: Long = videoPart.offset
      set(value) {
        field = value
        notifySettingsChanged()
      }

    /**
     * Uses the part's end time when it is positive, otherwise the source's duration, otherwise 0.
     */
    override var endTime: Long = videoPart.endTime.takeIf { it > 0 }
        ?: videoSource.fetchFormatInfo()?.durationInNano ?: 0L
      set(value) {
        field = value
        notifySettingsChanged()
      }

    var settings: VideoCompositionSettings? by nullableReference()

    /**
     * Returns null while no settings are attached, even if a neighbour has been set.
     */
    override var nextPart: VideoClip? = null
      get() = settings?.partListLock?.read { field }

    override var previousPart: VideoClip? = null
      get() = settings?.partListLock?.read { field }

    // Updates the video time of the settings and informs the listeners
    private fun notifySettingsChanged() {
      settings?.onUpdateVideoTime()
      listeners.onPartChanged(this)
    }

    override fun addListener(listener: PartChangeListener) {
      listeners.addCallback(listener)
    }

    override fun removeListener(listener: PartChangeListener) {
      listeners.remove(listener)
    }

    override fun describeContents(): Int {
      return 0
    }

    override val globalEndTime: Long
      get() = globalStartTime + duration
    override val globalStartTime: Long
      get() = previousPart?.globalEndTime ?: 0L

    override val duration: Long
      get() {
        // Example: start 1s and end 4s give 3s.
        return if (endTime > 0) {
          endTime - startTime
        } else {
          sourceDuration
        }
      }

    override val sourceDuration: Long
      get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0L

    /**
     * A clip counts as trimmed when it does not start at zero or does not end exactly at the
     * source's duration.
     */
    override val isTrimmed: Boolean
      get() = startTime != 0L || endTime != (videoSource.fetchFormatInfo()?.durationInNano ?: 0L)

    override val isLast: Boolean
      get() = nextPart == null

    /**
     * Example: global start 5s, startTime 1s, global time 7s give internal time 3s; with clamp
     * set, the result stays within startTime..endTime.
     */
    override fun globalToInternalTime(globalPresentationTimeInNano: Long, clamp: Boolean): Long {
      return (globalPresentationTimeInNano - globalStartTime + startTime)
          .let {
            if (clamp) it.clamp(startTime, endTime)
            else it
          }
    }

    /**
     * The inverse of globalToInternalTime without clamping: internal 3s maps back to global 7s in
     * that example.
     */
    override fun internalToGlobalTime(internalPresentationTimeInNano: Long): Long =
        (internalPresentationTimeInNano + globalStartTime - startTime)

    /**
     * Equality depends only on the uuid, so a copy read from a parcel equals its source clip.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) {
        return true
      }
      return uuid == (other as? CompositionPartImpl)?.uuid
    }

    override fun hashCode(): Int {
      return uuid.hashCode()
    }

    /**
     * Forwards each change notification to every callback registered in the set.
     */
    private class ListenerSet : WeakCallSet<PartChangeListener>(), PartChangeListener {
      override fun onPartChanged(part: VideoClip) {
        forEach {
          it.onPartChanged(part)
        }
      }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Writes the current start and end times with the source, then the uuid, in the order the
      // parcel constructor reads them.
      dest.writeParcelable(VideoPart(videoSource, startTime, endTime), flags)
      dest.writeString(uuid)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<CompositionPartImpl> = object : Parcelable.Creator<CompositionPartImpl> {
        override fun createFromParcel(source: Parcel): CompositionPartImpl {
          return CompositionPartImpl(source)
        }

        override fun newArray(size: Int): Array<CompositionPartImpl?> {
          return arrayOfNulls(size)
        }
      }
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<VideoCompositionSettings> = object : Parcelable.Creator<VideoCompositionSettings> {
      // Recreates the settings from a parcel; clips get their settings reference again in
      // initProperties.
      override fun createFromParcel(source: Parcel): VideoCompositionSettings {
        return VideoCompositionSettings(source)
      }

      override fun newArray(size: Int): Array<VideoCompositionSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}
