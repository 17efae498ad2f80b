package tvpanel

/**
 * Opens the TV panel (TvPanelLauncher opens it in a web view).
 */
interface TvPanelAction {
    fun open()
}
