package intents

/**
 * What the share tab asks of its view model.
 */
sealed class ShareIntent {
    /** Check again which shared sections have content. */
    object Refresh : ShareIntent()
}
