/*
 * Base tab page holding a title string and its title list item. TitleDataSource is a selectable
 * item drawn with the tab title layout, compared, hashed and parceled by title2 alone.
 */
package ly.img.android.pesdk.ui.widgets

import android.os.Parcel
import android.os.Parcelable

import layouts.LayoutIds

import ly.img.android.pesdk.backend.views.abstracts.StateRelativeLayout
import ly.img.android.pesdk.ui.panels.item.AbstractItem

open class ImgLyTabContent protected constructor() : StateRelativeLayout(null, null) {
    lateinit var title: String
        protected set

    lateinit var titleData: TitleDataSource
        protected set

    class TitleDataSource(name: String) : AbstractItem(name) {

        override fun isSelectable(): Boolean = true

        override fun getItemViewType(): Int = LayoutIds.tabTitleItem

        /**
         * Equality depends only on title2, so two items with the same title count as equal.
         */
        override fun equals(other: Any?) = title2 == (other as? TitleDataSource)?.title2

        override fun hashCode() = title2?.hashCode() ?: 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title2)
        }

        /**
         * The companion is named CREATOR so Android can find it for Parcelable.
         */
        companion object CREATOR : Parcelable.Creator<TitleDataSource> {
            /**
             * A null string read from the parcel becomes an empty name.
             */
            override fun createFromParcel(parcel: Parcel): TitleDataSource = TitleDataSource(parcel.readString() ?: "")

            override fun newArray(size: Int): Array<TitleDataSource?> = arrayOfNulls(size)
        }
    }

}
