/*
 * Tab bar that inflates its layout and fills a horizontal list with the page titles of an
 * ImgLyTabContentHolder. Assigning a holder rebuilds the list adapter, and tapping a title
 * switches the holder to that title's page.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import layouts.LayoutIds
import ids.ViewIds

import ly.img.android.pesdk.backend.views.abstracts.StateRelativeLayout
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.utils.DataSourceArrayList

open class ImgLyTabBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : StateRelativeLayout(context, attrs, defStyleAttr) {

    // VIEWS
    private val inflater: LayoutInflater
    private val tabList: HorizontalListView

    /**
     * This method set the content a {@link ImgLyTabContentHolder}.
     */
    var tabContentHolder: ImgLyTabContentHolder? = null
    set(tabContentHolder) {
        field = tabContentHolder
        populateTabs()
    }

    init {
        inflater = ImgLyActivity.createStyledInflater(context, defStyleAttr)
        inflater.inflate(LayoutIds.tabBar, this)

        tabList = findViewById(ViewIds.tabList)
    }

    private fun populateTabs() {
        val tabContentHolderLocal = tabContentHolder ?: return
        val adapter = DataSourceAdapter()
        adapter.setData(DataSourceArrayList<ImgLyTabContent.TitleDataSource>(tabContentHolderLocal.getPageTitles()))
        // A clicked title maps to a page by its position in the adapter, so titles and pages must
        // share the same order.
        adapter.setOnItemClickListener { dsi -> tabContentHolderLocal.setPage(adapter.indexOf(dsi)) }
        // Preselects the first title, or nothing when the holder has no titles.
        adapter.setSelection(tabContentHolderLocal.getPageTitles().getOrNull(0) as ImgLyTabContent.TitleDataSource?)
        tabList.setAdapter(adapter)
    }

}
