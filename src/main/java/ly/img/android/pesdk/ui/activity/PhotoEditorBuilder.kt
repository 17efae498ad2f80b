/*
 * Specializes the editor builder to launch PhotoEditorActivity by default while still accepting
 * another activity class; the Java overloads cover both forms.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import ly.img.android.pesdk.PhotoEditorSettingsList

open class PhotoEditorBuilder @JvmOverloads constructor(activity: Activity, activityClazz: Class<out Activity> = photoEditorActivityClass) : EditorBuilder(activity, activityClazz) {
    companion object {
        @JvmField
        val photoEditorActivityClass: Class<out Activity> = PhotoEditorActivity::class.java
    }

    /**
     * Accepts only a PhotoEditorSettingsList and returns this builder typed as PhotoEditorBuilder
     * for chaining.
     */
    open fun withPhotoSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder {
        super.withSettingsList(settingsList)
        return this
    }

}
