package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import android.os.Parcel
import java.util.concurrent.locks.ReentrantReadWriteLock
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The layers of the picture (stickers, texts, brush, frame, the tools' UI layers) in drawing order, the
 * selected layer, the active layer and the background colour behind the picture.
 */
open class LayerListSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** The layers, bottom first; guarded by the read lock while the renderer walks them. */
  val layerSettingsList: MutableList<AbsLayerSettings> by ValueDelegate(
    ArrayList<AbsLayerSettings>(), null, RevertStrategy.SETTINGS_LIST_REVERT, true,
    arrayOf(LAYER_LIST), null, null, null, null, { notifyChanged(LAYER_LIST) }
  )

  /** The colour behind the picture, as red, green, blue and alpha from 0 to 1. */
  var backgroundColor: FloatArray by ValueDelegate(
    floatArrayOf(0f, 0f, 0f, 0f), FloatArray::class.java, RevertStrategy.CLONE_REVERT, true,
    arrayOf(BACKGROUND_COLOR), null, null, null, null, null
  )

  private val lock = ReentrantReadWriteLock(true)

  private var selectedValue: AbsLayerSettings? = null
  private var activeLayerValue: AbsLayerSettings? = null
  private var activeUILayer: AbsLayerSettings? = null

  fun acquireReadLock() = lock.readLock().lock()

  fun releaseReadLock() = lock.readLock().unlock()

  fun lockRead() = acquireReadLock()

  fun unlockRead() = releaseReadLock()

  private inline fun <T> write(block: () -> T): T {
    lock.writeLock().lock()
    try {
      return block()
    } finally {
      lock.writeLock().unlock()
    }
  }

  fun getBackgroundColorAsInt(): Int = backgroundColor.let {
    Color.argb(Math.round(it[3] * 255), Math.round(it[0] * 255), Math.round(it[1] * 255), Math.round(it[2] * 255))
  }

  /** The watermark drawn over every layer on export. */
  fun getWatermarkConfig(): WatermarkSettings = getState(WatermarkSettings::class.java)

  /** Adds the layer on top of the others, unless it is in the list already; a new layer is bound to the editor. */
  fun addLayer(layer: AbsLayerSettings) {
    if (layer.isUnbound) layer.attachToHolder(getHolder())
    val added = write {
      if (layerSettingsList.contains(layer)) false else layerSettingsList.add(layer)
    }
    if (added) notifyChanged(LAYER_LIST)
  }

  fun removeLayer(layer: AbsLayerSettings) {
    if (selectedValue === layer) setSelected(null)
    deactivateLayer(layer)
    if (write { layerSettingsList.remove(layer) }) notifyChanged(LAYER_LIST)
  }

  /** The layers changed inside: drawn again. */
  fun refreshLayers() {
    notifyChanged(PREVIEW_DIRTY)
  }

  /** Brings the layer to the top of the list, or when it is there already, one step down. */
  fun changeLayerOrder(layer: AbsLayerSettings) {
    write {
      val index = layerSettingsList.indexOf(layer)
      if (index < 0) return@write
      layerSettingsList.removeAt(index)
      if (index == layerSettingsList.size) {
        layerSettingsList.add(Math.max(0, index - 1), layer)
      } else {
        layerSettingsList.add(layer)
      }
    }
    notifyChanged(LAYER_LIST)
  }

  fun isLayerAtTop(layer: AbsLayerSettings?): Boolean {
    acquireReadLock()
    try {
      return layer != null && layerSettingsList.lastOrNull() === layer
    } finally {
      releaseReadLock()
    }
  }

  /** The user is done with the layer: it is no longer selected. */
  fun finishLayerEdit(layer: AbsLayerSettings) {
    if (selectedValue === layer) setSelected(null)
  }

  val selected: AbsLayerSettings?
    get() = selectedValue

  val selectedLayer: AbsLayerSettings?
    get() = selectedValue

  fun selectLayer(layer: AbsLayerSettings?) = setSelected(layer)

  /**
   * Selects the layer (null: none) and makes it the active one; the layer selected before is
   * released. Selecting the selected layer again says so with RESELECTED_LAYER.
   */
  fun setSelected(layer: AbsLayerSettings?) {
    if (layer === selectedValue) {
      if (layer != null) notifyChanged(RESELECTED_LAYER)
      return
    }
    val old = selectedValue
    selectedValue = layer
    old?.setSelected(false)
    layer?.setSelected(true)
    if (old != null && old.active) old.setActive(false)
    if (layer != null && !layer.active) layer.setActive(true)
    notifyChanged(SELECTED_LAYER)
  }

  /** The layer in edit now. */
  fun getActiveLayer(): AbsLayerSettings? = activeLayerValue

  val activeSettings: AbsLayerSettings?
    get() = activeLayerValue

  val currentLayerSettings: AbsLayerSettings?
    get() = activeLayerValue

  /** Told by a layer that turned active: the active layer before is released and it is selected. */
  fun setActiveLayer(layer: AbsLayerSettings) {
    if (activeLayerValue !== layer) {
      val old = activeLayerValue
      activeLayerValue = layer
      if (old != null && old.active) old.setActive(false)
    }
    if (selectedValue !== layer) setSelected(layer)
  }

  /** Told by a tool's UI layer that turned active: it is drawn over the picture, apart from the selection. */
  fun setActiveUILayer(layer: AbsLayerSettings) {
    val old = activeUILayer
    activeUILayer = layer
    if (old != null && old !== layer && old.active) old.setActive(false)
    addLayer(layer)
  }

  /** Told by a layer that turned inactive. */
  fun deactivateLayer(layer: AbsLayerSettings) {
    if (activeLayerValue === layer) activeLayerValue = null
    if (activeUILayer === layer) {
      activeUILayer = null
      if (write { layerSettingsList.remove(layer) }) notifyChanged(LAYER_LIST)
    }
    if (selectedValue === layer) setSelected(null)
  }

  /** Creates the layers of the list ahead, so the first frame does not wait for them. */
  fun preload() {
    acquireReadLock()
    try {
      layerSettingsList.forEach { it.getLayer() }
    } finally {
      releaseReadLock()
    }
  }

  /** The picture moved on the screen: every layer is told its new bounds. */
  fun updateImageRect(showState: EditorShowState) {
    val bounds = showState.getStageBounds()
    val view = showState.getViewBounds()
    acquireReadLock()
    try {
      layerSettingsList.forEach {
        it.getCachedLayer()?.let { layer ->
          layer.setViewSize(view.width(), view.height())
          layer.onBoundsChanged(bounds)
        }
      }
    } finally {
      releaseReadLock()
    }
  }

  public override fun clone(): Any = super.clone()

  companion object {
    const val LAYER_LIST = "LayerListSettings.LAYER_LIST"
    const val BACKGROUND_COLOR = "LayerListSettings.BACKGROUND_COLOR"
    const val PREVIEW_DIRTY = "LayerListSettings.PREVIEW_DIRTY"
    const val SELECTED_LAYER = "LayerListSettings.SELECTED_LAYER"
    const val RESELECTED_LAYER = "LayerListSettings.RESELECTED_LAYER"

    @JvmField
    val CREATOR = object : android.os.Parcelable.Creator<LayerListSettings> {
      override fun createFromParcel(source: Parcel) = LayerListSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<LayerListSettings>(size)
    }
  }
}
