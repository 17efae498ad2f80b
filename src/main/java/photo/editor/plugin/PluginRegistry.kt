/*
 * Process-wide registry of editor plugins, kept in a companion object, deduplicated by key and
 * searchable by class.
 */
package photo.editor.plugin

class PluginRegistry {
    companion object {
        private val plugins = ArrayList<EditorPlugin>()

        @JvmStatic
        fun register(plugin: EditorPlugin?) {
            plugin?.let {
                // A plugin whose key is already registered is dropped, so the first registration
                // wins. Null is ignored as well.
                if (plugins.none { p -> p.getPluginKey() == plugin.getPluginKey() }) {
                    plugins.add(it)
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T : EditorPlugin> findPlugin(clazz: Class<T>): T? =
            plugins.firstOrNull { clazz.isAssignableFrom(it::class.java) } as? T

        @JvmStatic
        fun getPlugins(): List<EditorPlugin> = plugins

        @JvmStatic
        fun getPluginInfos(): List<HashMap<String, Any>> {
            return getPlugins()
                    .filter { it.getPluginInfo().isNotEmpty() }
                    .map { it.getPluginInfo() }
                    .toList()
        }
    }
}
