/*
 * Presents several crop aspect items as one entry that shows one of them at a time, chosen by
 * currentIndex. The id, second title and asset lookup all come from the current item. selectNext
 * cycles through the list, and selectId jumps to the entry whose id matches. Ids are mapped to
 * positions lazily on first use. Parceling writes the base data and then the list, and reading
 * follows the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import cropui.CropResIds
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.viewholder.CropViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A combined Aspect Item, which toggles between several CropAspectItems on the Display
 *
 * @see CropAspectItem
 */
open class ToggleAspectItem : CropAspectItem, AssetItem<CropAspectItem> {

  private lateinit var items: List<CropAspectItem>

  /**
   * The list must not be empty, since the base id is taken from items[0].
   */
  protected constructor(items: List<CropAspectItem>) : super(items[0].itemId) {
    this.items = items
  }

  // region Parcelable

  constructor(vararg items: CropAspectItem) : this(items.map { it })

  protected constructor(parcel: Parcel) : super(parcel) {
    @Suppress("UNCHECKED_CAST") // We make sure by our own that we load the correct thing.
    items = DataSourceArrayList.fromParcel(parcel, CropAspectItem::class.java.classLoader)
  }

  override fun isSelectable(): Boolean {
    return true
  }

  /**
   * currentIndex is not parceled, so a restored item starts at the first entry.
   */
  private var currentIndex = 0

  // for marking it as selected
  private val idIndexMap: HashMap<String, Int> by lazy {
    // If two items share an id, the later index wins.
    HashMap<String, Int>(this.items.size).also { map ->
      this.items.forEachIndexed { index, cropAspectItem ->
        map[cropAspectItem.itemId] = index
      }
    }
  }

  override fun selectId(id: String) {
    // An unknown id leaves the current selection unchanged.
    currentIndex = idIndexMap[id] ?: currentIndex
  }

  override fun getItemViewType(): Int {
    return CropResIds.toggleAspectItem
  }

  override fun getTitle2(): String? {
    return items[currentIndex].title2
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    if (!super.equals(other)) return false

    other as ToggleAspectItem

    if (items != other.items) return false

    return true
  }

  /**
   * Returns the map's live key set rather than a copy.
   */
  override fun getIds(): MutableSet<String> {
    return idIndexMap.keys
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + items.hashCode()
    return result
  }


  override fun <T : AbstractAsset> resolveAsset(configMap: ConfigMap<T>): T? {
    return items[currentIndex].resolveAsset(configMap)
  }

  override fun getItemId(): String {
    return items[currentIndex].itemId
  }

  /**
   * The null check reads the current item's second title through the override, but the returned
   * value comes from the base class. An asset of 16 by 9 sets the title "16 : 9".
   */
  override fun resolveLabel(cropAspectMap: ConfigMap<CropAspectAsset>): String? {
    if (title2 == null) {
      val searchItem: CropAspectAsset? = resolveAsset(cropAspectMap)
      if (searchItem != null) {
        setTitle(searchItem.getAspectWidth().toString() + " : " + searchItem.getAspectHeight())
      }
    }
    return super.getTitle2()
  }

  open fun getCurrentItem(): CropAspectItem {
    return items[currentIndex];
  }

  open fun selectNext() {
    // Wraps around at the end: with 3 items, index 2 becomes 0.
    currentIndex = (currentIndex + 1) % items.size
  }

  override fun getViewHolderClass(): Class<out DataSourceAdapter.ItemViewHolder<*, *>> {
    return CropViewHolder::class.java
  }


  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)

    // Must stay in step with the parcel constructor: base data first, then the list.
    dest.writeList(items)
  }

  companion object CREATOR : Parcelable.Creator<ToggleAspectItem> {
    override fun createFromParcel(parcel: Parcel): ToggleAspectItem {
      return ToggleAspectItem(parcel)
    }

    override fun newArray(size: Int): Array<ToggleAspectItem?> {
      return arrayOfNulls(size)
    }

  }
  // endregion
}
