/*
 * Adapts the shared manual backup fragment to music. It supplies the list adapter, view model,
 * linear layout and empty-screen texts. It also picks the selection menu for the current item
 * list. Clicks and long clicks on rows are turned into ManualBackupViewModel intents and pushed
 * onto the fragment's intents stream.
 */
package com.gallavio.android.manualbackup.music

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import com.gallavio.android.manualbackup.BaseManualBackupFragment
import com.gallavio.android.manualbackup.MediaStoreAdapter
import com.gallavio.android.activities.view.ListDividerDecoration
import com.gallavio.manualbackup.ManualBackupViewModel
import com.gallavio.manualbackup.MediaStoreItem
import app.factory.ServiceProvider

class MusicManualBackupFragment : BaseManualBackupFragment() {

    override fun getDefaultMenuIds(): List<Int> = emptyList()

    override fun ManualBackupViewModel.ViewState.ShowItems.getSelectionMenuIds(): List<Int> {
        // The checks run in order, so an empty list gets no menu even though its selection is also
        // empty. For example, 5 items with 0 selected gives the no-items menu, 5 selected gives
        // the all-items menu, and 2 selected gives the items-selected menu. Only the sizes are
        // compared, not which items are selected.
        return when {
            items.isEmpty() -> emptyList()
            selected.isEmpty() -> listOf(R.menu.menu_manual_backup_no_items_selected)
            selected.size == items.size -> listOf(R.menu.menu_manual_backup_all_items_selected)
            else -> listOf(R.menu.menu_manual_backup_items_selected)
        }
    }

    override fun createAdapter(
        items: List<MediaStoreItem>,
        selected: List<MediaStoreItem>
    ): MediaStoreAdapter<out RecyclerView.ViewHolder> = MusicBackupAdapter(
        requireContext(),
        items,
        selected,
        localization,
        customization,
        { item -> intents.onNext(ManualBackupViewModel.Intent.ItemClicked(item)) },
        { pair -> intents.onNext(ManualBackupViewModel.Intent.ItemLongClicked(pair.first, pair.second)) }
    )

    override fun createViewModel(): ManualBackupViewModel =
        ServiceProvider.createMusicBackup(requireContext(), isBwsActive)

    override fun getLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The divider is added after the base setup in super.onViewCreated.
        binding.recyclerView.addItemDecoration(ListDividerDecoration(context))
    }

    override fun setupEmptyView() {
        binding.emptyView.titleLabel.text =
            localization.getString("source_placeholder_selective_upload_music_title")
        binding.emptyView.placeholderLabel.text =
            localization.getString("source_placeholder_selective_upload_music_text")
        binding.emptyView.image.setImageResource(R.drawable.vw_source_detail_media_placeholder)
    }
}
