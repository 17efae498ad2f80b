package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import layouts.LayoutIds
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.utils.ViewUtils

/**
 * A combined toggle Option, which can be enabled and disabled.
 *
 * @see OptionItem
 */
open class ToggleOption : OptionItem {
    /**
     * Enabled by default unless a constructor passes false.
     */
    private var enabled = true
    private val layoutRes: Int

    /**
     * Constructor for [ToggleOption].
     *
     * @param id       of the item.
     * @param drawable of the item. This drawable will be displayed in the List item.
     * @param enabled  true if the icon is already active
     */
    constructor(@IdRes id: Int,
                @DrawableRes drawable: Int,
                enabled: Boolean = true,
                @LayoutRes layoutRes: Int = LayoutIds.quickOptionItem)
            : this(id, "", ImageSource.create(drawable), enabled, layoutRes)

    /**
     * Constructor for [ToggleOption]
     *
     * @param id       of the item.
     * @param name     of the item. This text will be displayed in the List item.
     * @param drawable of the item. This drawable will be displayed in the List item.
     * @param enabled  true if the icon is already active
     */
    constructor(@IdRes id: Int,
                @StringRes name: Int,
                @DrawableRes drawable: Int,
                enabled: Boolean = true,
                @LayoutRes layoutRes: Int = LayoutIds.quickOptionItem)
            : this(id, name, ImageSource.create(drawable), enabled, layoutRes)

    /**
     * Constructor for [ToggleOption].
     *
     * @param id          of the item.
     * @param name        of the item.
     * @param imageSource [ImageSource] which will be displayed in the List item.
     * @param enabled     true if the icon is already active
     */
    constructor(@IdRes id: Int,
                @StringRes name: Int,
                imageSource: ImageSource,
                enabled: Boolean = true,
                @LayoutRes layoutRes: Int = LayoutIds.quickOptionItem) : super(id, name, imageSource) {
        this.enabled = enabled
        this.layoutRes = layoutRes
    }

    /**
     * The drawable-only constructor passes an empty name here, so it shows no text.
     */
    constructor(@IdRes id: Int,
                name: String,
                imageSource: ImageSource,
                enabled: Boolean,
                @LayoutRes layoutRes: Int) : super(id, name, imageSource) {
        this.enabled = enabled
        this.layoutRes = layoutRes
    }

    // region Parcelable
    protected constructor(parcel: Parcel) : super(parcel) {
        // Stored as 1 or 0; any value other than 1 reads as disabled. enabled comes before
        // layoutRes, matching writeToParcel.
        enabled = parcel.readInt() == 1
        layoutRes = parcel.readInt()
    }

    /**
     * The layout resource is the view type, so options with different layoutRes values get
     * different view holders in the adapter.
     */
    override fun getItemViewType(): Int {
        return layoutRes
    }

    /**
     * Never selectable; its state changes through setEnabled instead.
     */
    override fun isSelectable(): Boolean {
        return false
    }

    /**
     * This method provides [enabled] of the item.
     *
     * @return true by default
     */
    override fun isEnabled(): Boolean = enabled

    /**
     * Set the [enabled] of the item.
     *
     * @param isEnabled to disable or enable this item
     */
    override fun setEnabled(isEnabled: Boolean) {
        // The view is not rebound here; the change shows on the next onBind.
        this.enabled = isEnabled
    }

    override fun onBind(item: View) {
        super.onBind(item)

        // NOTE: If a toggle option is disabled, then all child-views of the layout has to be disabled
        with(ViewUtils) {
            // Each visited view loses focusability and takes this option's enabled state, so a
            // disabled option greys out all its children.
            item.forEachView { view ->
                view.isFocusable = false
                view.isEnabled = isEnabled
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Booleans are written as an int, 1 for enabled and 0 for disabled.
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(layoutRes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToggleOption> = object : Parcelable.Creator<ToggleOption> {
            override fun createFromParcel(source: Parcel): ToggleOption {
                return ToggleOption(source)
            }

            override fun newArray(size: Int): Array<ToggleOption?> {
                return arrayOfNulls(size)
            }
        }
    }
    // endregion
}
