/*
 * Builds an editor launch intent for a given activity class and stores a settings list in it
 * through the inherited setter.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

open class EditorBuilder(activity: Activity, activityClass: Class<out Activity>) : ImgLyIntent(activity, activityClass) {
    companion object {
        private val editorActivityClass: Class<out Activity> = EditorActivity::class.java
    }

    /**
     * Replaces any settings list already stored, then returns this builder so calls can be
     * chained.
     */
    open fun withSettingsList(settingsList: SettingsList): EditorBuilder {
        super.setSettingsList(settingsList)
        return this
    }
}
