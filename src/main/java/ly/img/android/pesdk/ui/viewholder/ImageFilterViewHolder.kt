/*
 * Binds a filter item to a list cell with a label, a live filter preview and an intensity text,
 * and forwards taps as a selection followed by an item click. bindData resolves the item's
 * FilterAsset and records whether it is a ColorFilterMarker. setSelectedState uses that flag, so
 * the intensity text shows only on the selected cell of such filters. onValueChanged formats the
 * intensity from FilterSettings as a percentage; it is open for subclasses and is not called
 * within this class.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import ly.img.android.AppContext
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.item.FilterItem

import filterresources.FilterLabels
import filterresources.FilterViewIds

@Keep
open class ImageFilterViewHolder @Keep constructor(v: View) :
    DataSourceAdapter.ItemViewHolder<FilterItem, Void>(v),
    View.OnClickListener {
    protected val contentHolder: View
    protected val labelTextView: TextView?
    protected val valueTextView: TextView?
    protected val filterPreviewView: FilterPreviewView?

    private val assetConfig: AssetConfig = stateHandler.getSettings(AssetConfig::class.java)
    /**
     * Set on each bind; true only when the resolved asset is a ColorFilterMarker.
     */
    private var showValue: Boolean = false

    init {
        contentHolder = v.findViewById(FilterViewIds.contentHolder)

        labelTextView = v.findViewById(FilterViewIds.label)
        valueTextView = v.findViewById(FilterViewIds.value)
        filterPreviewView = v.findViewById(FilterViewIds.preview)

        contentHolder.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        dispatchSelection()
        dispatchOnItemClick()
    }

    /**
     * Example: intensity 0.756 gives Math.round(75.6) = 76, which is passed as the format argument
     * of the FilterLabels.intensity string.
     */
    open fun onValueChanged(filterSettings: FilterSettings) {
        if (valueTextView != null) {
            val value = AppContext.getAppResource()
                .getString(FilterLabels.intensity, Math.round(filterSettings.intensity * 100))
            valueTextView.text = value
        }
    }

    override fun setSelectedState(selected: Boolean) {
        if (valueTextView != null) {
            // Visible only when the cell is selected and showValue is set. INVISIBLE rather than
            // GONE keeps the text's space in the layout.
            val visibility =
                if (selected && showValue) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            valueTextView.visibility = visibility
        }
        contentHolder.isSelected = selected
    }

    override fun bindData(data: FilterItem) {
        labelTextView?.text = data.title2

        // A null asset leaves the preview as it was from the previous bind.
        val asset = data.resolveAsset(assetConfig.getConfigMap(FilterAsset::class.java))
        if (asset != null) {
            if (filterPreviewView != null) {
                // The filter is set before refreshPreview so the refresh renders the new asset.
                filterPreviewView.filter = asset
                filterPreviewView.refreshPreview()
            }
        }

        // showValue is read only in setSelectedState, so the value text reflects this item from
        // the next selection update on.
        showValue = data.resolveAsset(assetConfig.getConfigMap(FilterAsset::class.java)) is FilterAsset.ColorFilterMarker
    }
}
