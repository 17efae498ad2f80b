package com.altarel.styletransfer

import android.content.Context
import android.os.Build
import background.BackgroundTasks
import com.altarel.extensions.EditorViewFragmentBase
import com.altarel.styletransfer.download.AstDownload
import org.tensorflow.lite.gpu.CompatibilityList
import photo.editor.plugin.EditorPlugin

/**
 * The style transfer tool editor plugin.
 */
class StyleTransferToolPlugin private constructor() : EditorPlugin {
    /**
     * Returned as the plugin key.
     */
    private val name = "StyleTransfer"
    /**
     * The order index is this drawable resource id's value.
     */
    private val order = R.drawable.vepp_ic_toolbox_filters
    private val label = R.string.vepp_plugin_style_label
    private val stylesNames = mutableListOf<String>()
    private var navigationCount = 0

    companion object {
        // The GPU delegate is checked from API 24 on; from API 33 on the plugin is always supported.
        private val isGpuSupported: Boolean =
            when {
                // Evaluated once, when the companion is initialized, so the result holds for the
                // rest of the process. `use` closes the compatibility list right after the query.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    CompatibilityList().use { compatList -> compatList.isDelegateSupportedOnThisDevice() } -> true

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> true
                else -> false
            }

        @JvmStatic
        fun isSupported(): Boolean {
            return isGpuSupported
        }

        /**
         * Create the plugin.
         * @param context the application context.
         * @return the plugin instance.
         */
        @JvmStatic
        fun create(context: Context): StyleTransferToolPlugin? {
            return createPlugin(context, null)
        }

        /**
         * Create the plugin.
         * @param context the application context.
         * @param stylesDownloadProvider the styles download provider.
         * @return the plugin instance.
         */
        fun createPlugin(context: Context, stylesDownloadProvider: StylesDownloadListener?): StyleTransferToolPlugin? {
            // Verify that the plugin is supported on the current OS.
            if (isSupported()) {
                // The download runs on its own thread and the plugin is returned before it ends,
                // so isAvailable can stay false until the AST files are on disk.
                BackgroundTasks.startThread { AstDownload(context).load(context, stylesDownloadProvider) }
                return StyleTransferToolPlugin()
            }
            // Null on unsupported devices, so callers must handle a missing plugin.
            return null
        }
    }

    override fun getOrderIndex(): Int {
        return order
    }

    override fun getLabelResId(): Int {
        return label
    }

    override fun getFragment(): EditorViewFragmentBase {
        return StyleTransferFragment()
    }

    override fun activate() {
        // Clears the per-session stats reported by getPluginInfo.
        stylesNames.clear()
        navigationCount = 0
    }

    override fun isAvailable(context: Context): Boolean {
        // Reads and parses the stored AST info from disk on every call.
        return isGpuSupported && AstStorage.hasValidAst(context)
    }

    override fun deactivate() {
        navigationCount++
    }

    override fun getPluginKey(): String {
        return name
    }

    override fun getPluginInfo(): HashMap<String, Any> {
        return hashMapOf(
            "Styles - Navigation" to navigationCount,
            "Styles - Filter" to if (stylesNames.isEmpty()) "N/A" else stylesNames,
        )
    }

    fun addStyle(style: String) {
        // Duplicates are kept, one entry per call.
        stylesNames.add(style)
    }
}
