/*
 * Binds a crop aspect item to a list cell that shows a label and either an icon or an aspect-ratio
 * preview. Tapping an already selected toggle item cycles through its variants. bindData(rawItem)
 * unwraps a ToggleAspectItem to its current variant, then resolves the label and asset. The icon
 * branch uses the item's image source; the other branch draws the aspect shape unless the asset is
 * free crop. createAsyncData builds a bitmap only for items without an image source, and the
 * two-argument bindData puts that bitmap into the icon view.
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
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem
import ly.img.android.pesdk.ui.view.CropAspectView
import ly.img.android.pesdk.ui.widgets.ImageSourceView

import cropresources.ToolPanelViewIds

@Keep
open class CropViewHolder @Keep constructor(v: View) :
    DataSourceAdapter.ItemViewHolder<CropAspectItem, Bitmap>(v), View.OnClickListener {
    val contentHolder: View
    private val textView: TextView?
    private val iconView: ImageSourceView?
    private val aspectImage: CropAspectView?
    private val assetConfig: AssetConfig = stateHandler.getSettings(AssetConfig::class.java)
    private val cropAspectAssets: ConfigMap<CropAspectAsset> =
        assetConfig.getConfigMap(CropAspectAsset::class.java)
    /**
     * Raw bound item, kept so onClick can test whether it is a ToggleAspectItem.
     */
    private var currentItemData: CropAspectItem? = null

    init {
        contentHolder = v.findViewById(ToolPanelViewIds.contentHolder)
        contentHolder.setOnClickListener(this)

        textView = v.findViewById(ToolPanelViewIds.label)
        iconView = v.findViewById(ToolPanelViewIds.icon)
        aspectImage = v.findViewById(ToolPanelViewIds.aspect)

    }

    override fun onClick(v: View) {

        // A tap on an already selected toggle item advances it with selectNext and asks for a
        // rebind; a first tap only selects it. For example, a selected toggle showing variant A
        // shows its next variant after the invalidate.
        if (contentHolder.isSelected && currentItemData is ToggleAspectItem) {
            (currentItemData as ToggleAspectItem).selectNext()
            dispatchInvalidate()
        }

        dispatchSelection()
        dispatchOnItemClick()
    }

    override fun setSelectedState(selected: Boolean) {
        contentHolder.isSelected = selected
    }

    /**
     * Returns null for items that carry an image source, because bindData shows those through
     * setImageSource instead.
     */
    override fun createAsyncData(item: CropAspectItem): Bitmap? {
        if (!item.hasImageSource()) {
            return item.getThumbnailOfSize(MathUtils.dpToPx(64 * uiDensity))
        }
        return null
    }

    override fun bindData(rawItem: CropAspectItem) {
        currentItemData = rawItem
        // Toggle items are displayed by their current variant, so the label and shape follow the
        // last selectNext.
        val item = if (rawItem is ToggleAspectItem) rawItem.getCurrentItem() else rawItem
        textView?.text = item.resolveLabel(cropAspectAssets)
        // Icon and aspect preview are mutually exclusive: one is made visible and the other
        // INVISIBLE rather than GONE, so the cell keeps its size.
        if (item.hasImageSource()) {
            iconView?.visibility = View.VISIBLE
            iconView?.setImageSource(item.imageSource)
            aspectImage?.visibility = View.INVISIBLE
        } else {
            iconView?.visibility = View.INVISIBLE
            if (aspectImage != null) {
                // A missing asset falls back to FALLBACK_ASSET, so the aspect view always receives
                // a value.
                val data = item.resolveAsset(cropAspectAssets) ?: CropAspectAsset.FALLBACK_ASSET
                // A free-crop asset gets no shape, and the preview stays hidden.
                if (data.isFreeCrop) {
                    aspectImage?.visibility = View.INVISIBLE
                } else {
                    aspectImage?.aspect = data.getAspect().toFloat()
                    aspectImage?.visibility = View.VISIBLE
                }
            }

        }

    }

    /**
     * Receives the bitmap from createAsyncData and places it in the icon view.
     */
    override fun bindData(item: CropAspectItem, bitmap: Bitmap) {
        iconView?.setImageBitmap(bitmap)
    }
}
