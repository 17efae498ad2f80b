package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import layouts.LayoutIds
import ly.img.android.AppContext
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList
import math.MathUtils

/**
 * SpaceItem is a [OptionItem] which causes some spacing.
 */
open class SpaceItem : OptionItem {
  /**
   * The size of the space in dp.
   */
  private var sizeInDp: Int = 1

  /**
   * Constructor
   *
   * @param sizeInDp of the new SpaceItem
   */
  constructor(sizeInDp: Int = defaultSizeInDp) : super(-1) {
    // Defaults to defaultSizeInDp, which is 48 unless changed at runtime.
    this.sizeInDp = sizeInDp
  }

  // region Parcelable
  protected constructor(parcel: Parcel) : super(parcel) {
    // Read after OptionItem's fields, matching the order in writeToParcel.
    sizeInDp = parcel.readInt()
  }

  /**
   * This is to get the density to convert the [sizeInDp] to pixel.
   */
  private val density: Float = AppContext.getAppResources().displayMetrics.density

  override fun isSelectable(): Boolean {
    return false
  }

  override fun getItemViewType(): Int {
    return LayoutIds.spaceItem
  }

  override fun equals(other: Any?): Boolean {
    // Do not compare!
    return this === other
  }

  override fun hashCode(): Int {
    var result = sizeInDp
    result = 31 * result + density.toBits()
    return result
  }


  /**
   * This gives you the size of this SpaceItem in pixel, calculated by his size in dp and the
   * current device density value.
   *
   * @return the size in pixel.
   */
  open fun getSizeInPx(): Int {
    // Density is captured when the item is created, e.g. 48 dp * 2.625 = 126 px.
    return MathUtils.roundToInt(sizeInDp.toFloat() * density)
  }

  override fun getViewHolderClass(): Class<out DataSourceAdapter.ItemViewHolder<*, *>> {
    return SpaceFillViewHolder::class.java
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(sizeInDp)
  }


  companion object {

    /**
     * Default size of SpaceItem in dp.
     */
    @JvmField
    var defaultSizeInDp = 48

    /**
     * This method fill gaps with [SpaceItem]s, so that groups with a different amount of elements
     * take the same space. A `null` element of a group is replaced by a [SpaceItem].
     *
     * @param spaceSizeInDP  of a single item
     * @param list       will be cleared and re-filled. It is the main-list which needs the space
     * @param groups     is the list of groups it can be tabs or rows of items
     */
    fun <T : AbstractItem> fillWithSpacing(spaceSizeInDP: Int = defaultSizeInDp,
                                           list: DataSourceArrayList<T>,
                                           groups: List<List<T?>>) {
      // This unchecked cast lets SpaceItems go into a list typed for T. Erased generics mean
      // nothing checks this at runtime.
      @Suppress("UNCHECKED_CAST")
      val items = list as DataSourceArrayList<AbstractItem>

      var maxSize = 0
      for (tab in groups) {
        maxSize = Math.max(maxSize, tab.size)
      }
      // Index of the centre group. With 3 groups it is 1.0; with 4 it is 1.5, so no group matches
      // and only an odd count has a centre group.
      val middle = (groups.size - 1) / 2.0f

      // Sizes are computed from groups before the list is cleared and refilled.
      list.clear()

      for ((index, tab) in groups.withIndex()) {
        // Padding in dp for a short group, e.g. (4 - 2) * 48 = 96.
        var spaceSize = (maxSize - tab.size) * spaceSizeInDP
        // Groups right of the middle pad before their items, left groups pad after them, and the
        // centre group splits its padding between both sides. Halving truncates, so a spaceSize of
        // 1 becomes a 0 dp item with no trailing space.
        if (spaceSize >= 1) { // Add space item to front
          if (index.toFloat() == middle) {
            spaceSize /= 2
            items.add(SpaceItem(spaceSize))
          } else if (index > middle && spaceSize >= 1) {
            items.add(SpaceItem(spaceSize))
          }
        }

        for (item in tab) {
          if (item == null) {
            // A null entry takes the width of one slot.
            items.add(SpaceItem(spaceSizeInDP))
          } else {
            items.add(item)
          }
        }

        if (spaceSize >= 1) {
          if (index.toFloat() == middle) {
            items.add(SpaceItem(spaceSize))
          } else if (index < middle && spaceSize >= 1) {
            items.add(SpaceItem(spaceSize))
          }
        }
        // Equal-weight fill items go between groups but not after the last one.
        if (index < groups.size - 1) {
          items.add(SpaceFillItem(1))
        }
      }
    }

    @JvmField
    val CREATOR: Parcelable.Creator<SpaceItem> = object : Parcelable.Creator<SpaceItem> {
      override fun createFromParcel(source: Parcel): SpaceItem {
        return SpaceItem(source)
      }

      override fun newArray(size: Int): Array<SpaceItem?> {
        return arrayOfNulls(size)
      }
    }
  }
  // endregion
}
