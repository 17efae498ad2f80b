// Stands in for the IMG.LY PhotoEditor SDK's ColorOptionToolPanel (not served): the base of the color picking panels
// (text, sticker ink/tint colors); a list of color swatches whose choice, or the color pipette's, is handed to setColor.
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ethiotelecom.androidsync.R
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.panels.item.ColorItem

abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    DataSourceAdapter.ItemClickListener<ColorItem> {

    private val adapter = DataSourceAdapter()

    /** The color the panel edits now. */
    abstract val color: Int

    abstract fun setColor(color: Int)

    /** The swatches offered. */
    abstract val colorList: ArrayList<ColorItem>

    override fun getLayoutResource(): Int = R.layout.imgly_panel_tool_color

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        val list = view.findViewById<RecyclerView>(R.id.imgly_option_list)
        list.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        adapter.setData(colorList)
        adapter.setOnItemClickListener(this)
        list.adapter = adapter
        adapter.setSelection(colorList.firstOrNull { it.colorAsset.color == color })
    }

    override fun onItemClick(item: ColorItem) {
        setColor(item.colorAsset.color)
        saveEndState()
    }

    /** The color pipette picked a color: it becomes the panel's color. */
    fun setPipetteColor() {
        val pipetteColor = stateHandler.getStateModel(ColorPipetteState::class.java).currentColor
        setColor(pipetteColor)
        adapter.setSelection(colorList.firstOrNull { it.colorAsset.color == pipetteColor })
    }
}
