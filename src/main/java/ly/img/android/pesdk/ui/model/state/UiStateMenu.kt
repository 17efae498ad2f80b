/*
 * Keeps the editor's stack of open tool panels and announces each change as a named event through
 * notifyChanged. attachToHandler seeds the stack with the initial tool, which stays at index 0 as
 * the root. openToolData replaces everything above the root, and pushToolData stacks a tool on
 * top. leaveTool and popToRoot take entries off again and detach each removed panel. Button clicks
 * are passed on as events, with close and save dropped while an export runs.
 */
package ly.img.android.pesdk.ui.model.state

import android.util.Log

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

class UiStateMenu : ImglyState() {
    private val progressState: ProgressState by lazy { getState(ProgressState::class.java) }
    /**
     * Holds at least one entry once attachToHandler has run; the top-of-stack getters read the
     * last index and throw before that.
     */
    lateinit var toolStack: ToolStack
        private set
    private var initialToolId: String? = null
    /**
     * Set only while popToRoot unwinds, so a popToRoot call made from a detach inside that loop
     * does nothing.
     */
    private var isUnwinding: Boolean = false

    class ToolStack(private val stateHandler: StateHandler): ArrayList<ToolEntry>() {
        /**
         * Resolves the panel for the data; when none is found it logs an error and returns false
         * without adding, so the stack keeps its old size.
         */
        fun add(panelData: PanelData): Boolean = panelData.getToolPanel(stateHandler)?.let { add(ToolEntry(panelData, it)) }
            ?: false.also { Log.e("IMGLY", "Panel class not found, you may not have included the package") }
    }

    class ToolEntry(@JvmField val panelData: PanelData, @JvmField val toolPanel: AbstractToolPanel)

    fun currentPanelData(): PanelData = toolStack[toolStack.size - 1].panelData

    fun currentEntry(): ToolEntry = toolStack[toolStack.size - 1]

    fun currentPanel(): AbstractToolPanel = toolStack[toolStack.size - 1].toolPanel

    /**
     * attachToHandler reads this, so a custom initial tool must be set before attaching.
     */
    fun getInitialToolIdOrDefault(): String = initialToolId ?: "imgly_tool_mainmenu"

    fun getInitialToolId(): String? = initialToolId

    fun setInitialToolId(toolId: String?) {
        initialToolId = toolId
    }

    private var menuEnabled: Boolean = true

    /** Whether the tool menu takes input; the editor turns it off while it is busy. */
    fun isMenuEnabled(): Boolean = menuEnabled

    fun setMenuEnabled(enabled: Boolean) {
        menuEnabled = enabled
    }

    // Returns the entry directly below the given panel in the stack, or null if there is none.
    fun <T> findToolEntry(toolPanel: T): ToolEntry? where T: AbstractToolPanel =
        toolStack.getOrNull(toolStack.indexOfFirst { it.toolPanel == toolPanel } - 1)

    fun leaveTool(revert: Boolean) {
        if (toolStack.size > 1) {
            val entry = currentEntry()
            val canPop = entry.toolPanel.canDetach()
            if (canPop) {
                // With one entry or fewer the method does nothing, so the root is never left. This
                // event is sent before the entry is removed. The panel is then detached, reverted
                // if asked, and told onDetach. The stack and leave events follow, and ENTER_GROUND
                // is sent once only the root remains.
                notifyChanged(if (revert) CANCEL_AND_LEAVE else ACCEPT_AND_LEAVE)
                toolStack.remove(entry)
                entry.toolPanel.detach(revert)
                if (revert) {
                    entry.toolPanel.revertChanges()
                }
                entry.toolPanel.onDetach()
                notifyChanged(TOOL_STACK_CHANGED)
                notifyChanged(if (revert) LEAVE_AND_REVERT_TOOL else LEAVE_TOOL)
                if (toolStack.size == 1) {
                    notifyChanged(ENTER_GROUND)
                }
            } else {
                // canDetach refused, so the stack is unchanged and the panel is told which kind of
                // leave was blocked.
                entry.toolPanel.onDetachPrevented(revert)
            }
        }
    }

    fun isRootLevel(): Boolean = toolStack.size <= 1

    /** A panel refused to close: announced as DETACH_PREVENTED. */
    fun notifyDetachPrevented() {
        notifyChanged(DETACH_PREVENTED)
    }

    fun acceptClicked() {
        notifyChanged(ACCEPT_CLICKED)
    }

    fun cancelClicked() {
        notifyChanged(CANCEL_CLICKED)
    }

    fun closeClicked() {
        if (!progressState.isExporting) {
            notifyChanged(CLOSE_CLICKED)
        }
    }

    fun saveClicked() {
        if (!progressState.isExporting) {
            notifyChanged(SAVE_CLICKED)
        }
    }

    fun onLayerSelectionChanged(listSettings: LayerListSettings) {
        val selected = listSettings.selected
        if (selected != null) {
            // The selected layer's title serves as tool id; an untitled layer opens nothing, and
            // clearing the selection unwinds to the root.
            selected.title?.let { openTool(it) }
        } else {
            popToRoot()
        }
    }

    fun popToRoot() {
        val enterRoot = toolStack.size <= 1
        if (!enterRoot && !isUnwinding) {
            isUnwinding = true
            // Removes from the top down, detaching each panel without reverting, until only index
            // 0 is left; [main, text, font] detaches font, then text.
            for (i in toolStack.size - 1 downTo 1) {
                toolStack.removeAt(toolStack.size - 1).toolPanel.detach(false)
            }
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(if (enterRoot) ENTER_TOOL else LEAVE_TOOL)
            notifyChanged(ENTER_GROUND)
            isUnwinding = false
        }
    }

    fun openTool(toolId: String) {
        UiState.getPanelData(toolId)?.let { openToolData(it) } ?: popToRoot()
    }

    fun openToolData(newTool: PanelData) {
        val last = currentEntry()
        if (last.panelData != newTool) {
            // Taken before removal: a root-only stack sends ENTER_TOOL, otherwise LEAVE_TOOL. With
            // [main, filter], opening crop detaches filter, leaves [main, crop] and sends
            // LEAVE_TOOL.
            val enterRoot = toolStack.size <= 1
            for (i in toolStack.size - 1 downTo 1) {
                toolStack.removeAt(i).toolPanel.detach(false)
            }
            toolStack.add(newTool)
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(if (enterRoot) ENTER_TOOL else LEAVE_TOOL)
        } else {
            // Opening the tool already on top keeps the stack and refreshes that panel.
            last.toolPanel.refresh()
        }
    }

    fun pushTool(toolId: String) {
        UiState.getPanelData(toolId)?.let { pushToolData(it) } ?: popToRoot()
    }

    fun pushToolData(newTool: PanelData) {
        val last = currentEntry()
        // Lower entries stay; pushing the data already on top only sends REFRESH_PANEL.
        if (newTool != last.panelData) {
            toolStack.add(newTool)
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(ENTER_TOOL)
        } else {
            notifyChanged(REFRESH_PANEL)
        }
    }

    override fun attachToHandler(stateHandler: StateHandler) {
        super.attachToHandler(stateHandler)
        getStateByClassName("ly.img.android.pesdk.ui.model.state.UiConfigMainMenu")

        toolStack = ToolStack(stateHandler).apply {
            // Throws if the initial id has no panel data.
            add(UiState.getPanelData(getInitialToolIdOrDefault())!!)
        }

        notifyChanged(TOOL_STACK_CHANGED)
        notifyChanged(ENTER_TOOL)
    }

    companion object {
        const val LEAVE_TOOL = "UiStateMenu.LEAVE_TOOL"
        const val ACCEPT_AND_LEAVE = "UiStateMenu.ACCEPT_AND_LEAVE"
        const val CANCEL_AND_LEAVE = "UiStateMenu.CANCEL_AND_LEAVE"
        const val LEAVE_AND_REVERT_TOOL = "UiStateMenu.LEAVE_AND_REVERT_TOOL"
        const val ENTER_TOOL = "UiStateMenu.ENTER_TOOL"
        const val ENTER_GROUND = "UiStateMenu.ENTER_GROUND"
        const val TOOL_STACK_CHANGED = "UiStateMenu.TOOL_STACK_CHANGED"
        const val REFRESH_PANEL = "UiStateMenu.REFRESH_PANEL"
        const val ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED"
        const val CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED"
        const val CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED"
        const val SAVE_CLICKED = "UiStateMenu.SAVE_CLICKED"
        const val DETACH_PREVENTED = "UiStateMenu.DETACH_PREVENTED"
    }
}
