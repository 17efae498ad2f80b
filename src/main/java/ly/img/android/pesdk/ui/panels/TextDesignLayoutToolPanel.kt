/*
 * Shows the configured text designs in a horizontal list and applies the tapped one to the active
 * text design layer. onAttached loads the list, builds the adapter with a click listener and
 * caches the active layer if it is a text design layer. It then highlights and scrolls to that
 * layer's current design. A click turns the item into a TextDesign through the AssetConfig map,
 * stores its id in the UI state and assigns it to the layer that is active at click time. refresh
 * repeats the highlighting when the active layer changes, and the show and exit animators fade and
 * slide the list or panel.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

import androidx.annotation.Keep

import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateTextDesign
import ly.img.android.pesdk.ui.panels.item.TextDesignItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.ViewVisibilityListener

import ids.ViewIds
import layouts.LayoutIds

open class TextDesignLayoutToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    override fun getLayoutResource() = TextDesignLayoutToolPanel.layoutResource

    override fun getHistorySettings() = arrayOf(LayerListSettings::class.java)

    override fun onDetached() {}
    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // This must run before setSelection below, which reads the lateinit textDesignList first
        // and would throw if it were not yet assigned.
        textDesignList = textDesignConfig.textDesignList

        listView = panelView.findViewById(ViewIds.textDesignListView)

        adapter = DataSourceAdapter().also {
            it.setDataSource(textDesignList)
            it.itemClickListener = TextDesignItemClickListener()
        }
        // Only replace the current settings while a text design layer is active
        if (layerListSettings.activeSettings is TextDesignLayerSettings) {
            currentSettings = layerListSettings.activeSettings as TextDesignLayerSettings
        }
        setSelection()
        listView?.adapter = adapter
    }

    override fun createShowAnimator(panelView: View): Animator {
        // The local copy lets the nullable property be smart cast; when it is null the set has no
        // child animations and only gets its duration.
        val listView = listView
        return AnimatorSet().apply {
            if (listView != null) {
                playTogether(
                        ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(listView, "translationY", listView.height.toFloat(), 0f)
                                                                                                     )
                addListener(ViewVisibilityListener(listView))
            }
            duration = 300
        }
    }

    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, (listView?.height ?: panelView.height).toFloat())
                                                                                                                  )
            addListener(ViewVisibilityListener(panelView))
            duration = 300
        }
    }

    override fun refresh() {
        // Other active layer types are ignored, so the previous cached layer and its highlight
        // stay as they were.
        if (layerListSettings.activeSettings is TextDesignLayerSettings) {
            currentSettings = layerListSettings.activeSettings as TextDesignLayerSettings
            setSelection()
        }
    }

    protected fun setSelection() {
        val dataSource = textDesignList
        // Each early return leaves the highlight untouched: no cached layer, an asset without an
        // id, or an id not found in the list. The lookup key is the asset's idWithoutVersion.
        val currentSettings = currentSettings ?: return
        val id = currentSettings.asset?.idWithoutVersion ?: return
        val item = dataSource.findById(id) ?: return

        adapter?.setSelectedItem(item)
        listView?.scrollItemToVisibleArea(item)
        // Reached only when a matching list item was found.
        saveLocalState()
    }

    /**
     * Reads the active layer anew on each call, unlike currentSettings, which keeps the last text
     * design layer that was seen.
     */
    private fun getTextDesignLayerSettings(): TextDesignLayerSettings? {
        val activeSettings = layerListSettings.activeSettings
        return if (activeSettings is TextDesignLayerSettings) activeSettings else null
    }

    private var adapter: DataSourceAdapter? = null
    private var listView: HorizontalListView? = null

    private var currentSettings: TextDesignLayerSettings? = null

    private val textDesignUiState: UiStateTextDesign = stateHandler[UiStateTextDesign::class]

    private val layerListSettings: LayerListSettings = stateHandler[LayerListSettings::class]
    private val textDesignConfig = stateHandler[UiConfigTextDesign::class]
    private val assetConfig = stateHandler[AssetConfig::class]

    private lateinit var textDesignList: DataSourceIdItemList<TextDesignItem>

    inner class TextDesignItemClickListener : DataSourceAdapter.ItemClickListener<TextDesignItem> {
        override fun onItemClick(entity: TextDesignItem?) {
            // A tap is ignored unless a text design layer is active at that moment.
            val settings = getTextDesignLayerSettings() ?: return
            // A null item or a null conversion result makes the tap do nothing.
            val design = entity?.toTextDesign(assetConfig.getConfigMap(TextDesign::class.java))
            if (design != null) {
                // The selected id goes into the UI state before the layer gets the design, its
                // timestamp and the saveLocalState call.
                textDesignUiState.selectedId = design.id
                settings.asset = design
                settings.timestamp = System.nanoTime()
                saveLocalState()
            }
        }
    }

    companion object {
        private val layoutResource = LayoutIds.textDesignLayout
    }
}
