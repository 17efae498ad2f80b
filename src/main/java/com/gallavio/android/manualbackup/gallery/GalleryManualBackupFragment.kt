package com.gallavio.android.manualbackup.gallery

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.android.manualbackup.BaseManualBackupFragment
import com.gallavio.android.manualbackup.MediaStoreAdapter
import com.gallavio.android.source.media.gallery.GridSpacingItemDecoration
import com.gallavio.manualbackup.ManualBackupViewModel
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.ui.GridLayoutInfo
import app.dialog.PlatformLocator
import app.factory.ServiceProvider
import grid.GridLayoutHelper

class GalleryManualBackupFragment: BaseManualBackupFragment() {
    companion object {
        const val RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP = 160
        private val RECYCLER_VIEW_GRID_LAYOUT_INFO_DEFAULT = GridLayoutInfo.LARGE

    }
    private var gridLayoutInfo: GridLayoutInfo = RECYCLER_VIEW_GRID_LAYOUT_INFO_DEFAULT

    private fun onItemClicked(item: MediaStoreItem) {
        intents.onNext(ManualBackupViewModel.Intent.ItemClicked(item))
    }

    private fun onItemLongClicked(pair: Pair<MediaStoreItem, Int>) {
        intents.onNext(ManualBackupViewModel.Intent.ItemLongClicked(pair.first, pair.second))
    }

    /**
     * Example: 1080 px at density 3.0 gives 360 dip, and 360 / 160 = 2.25, truncated to 2 columns.
     * The result is raised to the default's column count if lower, which also covers a width of 0
     * before layout.
     */
    private fun computeGridLayoutInfo(): GridLayoutInfo {
        val viewPixelWidth = binding.recyclerView.measuredWidth
        val dipWidth = viewPixelWidth / resources.displayMetrics.density
        val desiredColumn = (dipWidth / RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP).toInt()
        val column = desiredColumn.coerceAtLeast(RECYCLER_VIEW_GRID_LAYOUT_INFO_DEFAULT.column)
        return GridLayoutHelper.fromColumnCount(column)
    }

    private fun observeLayoutChanges() {
        // measuredWidth is only valid after layout, so the grid is computed on the next global
        // layout.
        binding.recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener
        {
            override fun onGlobalLayout() {
                // The listener removes itself on first callback, so each call applies the grid
                // exactly once.
                binding.recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                applyGridLayoutInfo(computeGridLayoutInfo())
            }
        })
    }

    private fun applyGridLayoutInfo(value: GridLayoutInfo) {
        gridLayoutInfo = value
        (binding.recyclerView.layoutManager as? GridLayoutManager)?.spanCount = gridLayoutInfo.column
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun showLayoutPicker() {
        val options = GridLayoutHelper.getLabels(localization)
        // The current choice is found by comparing localized labels. It is -1 if the current label
        // is not among the options.
        val currentChoice = options.indexOf(localization.getString((gridLayoutInfo.label)))
        PlatformLocator.getDialogs().showSingleChoiceDialog(
            containerActivity,
            localization.getString("actionbar_action_layout"),
            options,
            currentChoice,
            localization.getString("dialog_ok")
        ) { index ->
            onLayoutPicked(options, index)
        }
    }

    private fun onLayoutPicked(options: Array<String>, index: Int) {
        // A label that maps to no layout falls back to the width-based computation.
        applyGridLayoutInfo(GridLayoutHelper.fromLabel(options[index], localization) ?: computeGridLayoutInfo())
    }

    override fun getDefaultMenuIds(): List<Int> {
        return listOf(R.menu.menu_manual_backup_select_layout)
    }

    override fun ManualBackupViewModel.ViewState.ShowItems.getSelectionMenuIds(): List<Int> {
        return when {
            // An empty selection also matches when items is empty, because this branch is checked
            // before the all-selected one.
            selected.isEmpty() -> {
                listOf(
                    R.menu.menu_manual_backup_no_items_selected,
                    R.menu.menu_manual_backup_select_layout
                )
            }
            selected.size == items.size -> {
                listOf(
                    R.menu.menu_manual_backup_all_items_selected
                )
            }
            else -> {
                listOf(
                    R.menu.menu_manual_backup_items_selected
                )
            }
        }
    }

    override fun createAdapter(
        items: List<MediaStoreItem>,
        selected: List<MediaStoreItem>
    ): MediaStoreAdapter<out RecyclerView.ViewHolder> {
        return GalleryAdapter(
            context = requireContext(),
            items = items,
            selected = selected,
            onItemSelectedListener = { item -> onItemClicked(item) },
            onItemLongClickedListener = { pair -> onItemLongClicked(pair) }
        )
    }

    override fun createViewModel(): ManualBackupViewModel {
        return ServiceProvider.createManualBackup(
            requireContext(),
            isBwsActive
        )
    }

    /**
     * This uses the current gridLayoutInfo, so a recreated layout manager keeps the chosen column
     * count.
     */
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(requireContext(), gridLayoutInfo.column)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change such as rotation alters the width, so the columns are recomputed
        // after the next layout.
        observeLayoutChanges()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.menu_manual_backup_layout -> {
                showLayoutPicker()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val spacing = resources.getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page)
        // The decoration is added once per created view. Adding it again would stack the spacing.
        binding.recyclerView.addItemDecoration(GridSpacingItemDecoration(spacing))
        observeLayoutChanges()
    }

    override fun setupEmptyView() {
        with (binding.emptyView) {
            titleLabel.text = localization.getString("source_placeholder_selective_upload_title")
            placeholderLabel.text = localization.getString("source_placeholder_selective_upload_text")
            image.setImageResource(R.drawable.vw_source_detail_media_placeholder)
        }
    }
}
