// Stands in for the IMG.LY PhotoEditor SDK's ImgLyTabContentHolder (ly.img.android.pesdk.ui.widgets), which is not
// served: what an ImgLyTabBar shows tabs for: the pages' titles in page order, and the page to show.
package ly.img.android.pesdk.ui.widgets

interface ImgLyTabContentHolder {
  fun getPageTitles(): List<ImgLyTabContent.TitleDataSource>

  fun setPage(index: Int)
}
