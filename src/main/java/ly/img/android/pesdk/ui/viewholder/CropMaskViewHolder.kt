/*
 * Binds a crop item to a list cell with a label and a mask view, and reports taps back to the
 * adapter. A label is resolved only when the bound item is a CropMaskItem; any other
 * CropAspectItem clears the label text. The adapter gets the cell's bitmap from createAsyncData,
 * sized from 64 multiplied by uiDensity.
 */
package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import math.MathUtils

import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.CropMaskItem
import ly.img.android.pesdk.ui.view.CropMaskView

import cropresources.ToolPanelViewIds

@Keep
open class CropMaskViewHolder @Keep constructor(v: View) :
    DataSourceAdapter.ItemViewHolder<CropAspectItem, Bitmap>(v), View.OnClickListener {
    /**
     * Clickable container whose selected flag mirrors the adapter's selection state.
     */
    val contentHolder: View
    /**
     * Nullable because findViewById gives null when the inflated layout lacks the id; the safe
     * calls below tolerate that.
     */
    private val textView: TextView?
    private val maskImage: CropMaskView?

    private val assetConfig: AssetConfig = stateHandler.getSettings(AssetConfig::class.java)
    /**
     * Asset lookup table passed to resolveLabel when binding.
     */
    private val cropAspectAssets: ConfigMap<CropAspectAsset> =
        assetConfig.getConfigMap(CropAspectAsset::class.java)

    /**
     * Holds the most recently bound item.
     */
    private var currentItemData: CropAspectItem? = null

    init {
        contentHolder = v.findViewById(ToolPanelViewIds.contentHolder)
        contentHolder.setOnClickListener(this)

        textView = v.findViewById(ToolPanelViewIds.label)
        maskImage = v.findViewById(ToolPanelViewIds.aspect)
    }

    /**
     * Selection is dispatched before the item click, the same order CropViewHolder uses.
     */
    override fun onClick(v: View) {
        dispatchSelection()
        dispatchOnItemClick()
    }

    override fun setSelectedState(selected: Boolean) {
        contentHolder.isSelected = selected
    }

    override fun bindData(data: CropAspectItem) {
        currentItemData = data
        // Only CropMaskItem values supply a label; any other item yields null, which leaves the
        // text view empty.
        val item = if (data is CropMaskItem) data else null
        textView?.text = item?.resolveLabel(cropAspectAssets)
        // The mask view is only ever made visible here; nothing hides it for other items.
        if (maskImage != null) {
            maskImage.visibility = View.VISIBLE
        }
    }

    /**
     * A null item yields a null bitmap. With uiDensity 2, the value 64 * 2 = 128 is what gets
     * passed to dpToPx.
     */
    override fun createAsyncData(item: CropAspectItem?): Bitmap? {
        return item?.getThumbnailOfSize(MathUtils.dpToPx(64 * uiDensity))
    }

}
