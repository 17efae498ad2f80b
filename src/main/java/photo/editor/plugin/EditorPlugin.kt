/*
 * Contract for a photo-editor plugin: an ordered, labelled editor fragment with an availability
 * check, activation hooks and an identifying key.
 */
package photo.editor.plugin

import android.content.Context
import com.altarel.extensions.EditorViewFragmentBase

interface EditorPlugin {
    fun getLabelResId(): Int
    fun getOrderIndex(): Int
    fun isAvailable(context: Context): Boolean
    fun getFragment(): EditorViewFragmentBase
    fun activate()
    fun deactivate()
    fun getPluginKey(): String
    fun getPluginInfo(): HashMap<String, Any>
}
