package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import layouts.LayoutIds
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

/**
 * SpaceFillItem is a [SpaceItem] who can automatically fill the remaining space depending on his
 * weight.
 */
class SpaceFillItem : SpaceItem {
  /**
   * This is the weight of the SpaceFillItem. If the space is going to fill, then the weight will
   * be satisfied.
   */
  var weight: Int = 1
    private set

  /**
   * Define how many pixel the fill space has.
   */
  private var remainingSpace: Int = 0
  /**
   * This is the weight of the full space. If a SpaceFillItem has a weight of 2 and the weight of the
   * full space is 4, then the SpaceFillItem will takes the half of the remaining space.
   */
  private var fullSpaceWeight: Int = 1

  // region Parcelable
  protected constructor(parcel: Parcel) : super(parcel) {
    // Weight and fill values are not parcelled, so an unparcelled item always has weight 1 and
    // remainingSpace 0 until setFillSpace is called.
    this.weight = 1
    this.fullSpaceWeight = 1
  }

  /**
   * Constructor
   *
   * @param weight of the new SpaceFillItem
   */
  constructor(weight: Int) : super(-1) {
    this.fullSpaceWeight = 1
    this.weight = weight
  }

  override fun isSelectable(): Boolean {
    return false
  }

  override fun getItemViewType(): Int {
    return LayoutIds.spaceItem
  }

  /**
   * Compared by identity, so two fill items with the same weight are still separate list entries.
   */
  override fun equals(other: Any?): Boolean {
    // Do not compare!
    return this === other
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + weight
    result = 31 * result + fullSpaceWeight
    result = 31 * result + remainingSpace
    return result
  }

  /**
   * This gives you the remaining space of this SpaceFillItem- calculated by his weight and the
   * full space weight.
   *
   */
  override fun getSizeInPx(): Int {
    // Multiplies before dividing so integer truncation happens once, e.g. 100 * 1 / 3 = 33. A
    // fullSpaceWeight of 0 throws ArithmeticException.
    return remainingSpace * weight / fullSpaceWeight
  }

  /**
   * Reset this SpaceFillItem. So after the reset, the [weight] will be 1, also the [fullSpaceWeight]. This
   * will allow you the re-use a SpaceFillItem.
   */
  fun reset() {
    // sizeInDp from SpaceItem is left untouched.
    weight = 1
    fullSpaceWeight = 1
    remainingSpace = 0
  }

  /**
   * Set the available fill space and the full space weight. The part which the SpaceFillItem takes of the
   * [remainingSpace] will depend on his [weight] and the [fullSpaceWeight]. If for example the
   * [remainingSpace] is 20 and the [fullSpaceWeight] is 2 then a SpaceFillItem with the [weight] of
   * 2 will set the sizeInPx to 20 * 2 / 2. So it will result in 20 the sizeInPx of the
   * SpaceFillItem.
   *
   * @param remainingSpace of the fill space
   * @param fullSpaceWeight weight which defined the max space
   */
  fun setFillSpace(remainingSpace: Int, fullSpaceWeight: Int) {
    this.remainingSpace = remainingSpace
    this.fullSpaceWeight = fullSpaceWeight
  }

  override fun getViewHolderClass(): Class<out DataSourceAdapter.ItemViewHolder<*, *>> {
    return SpaceFillViewHolder::class.java
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<SpaceFillItem> = object : Parcelable.Creator<SpaceFillItem> {
      override fun createFromParcel(source: Parcel): SpaceFillItem {
        return SpaceFillItem(source)
      }

      override fun newArray(size: Int): Array<SpaceFillItem?> {
        return arrayOfNulls(size)
      }
    }
  }
  // endregion

}
