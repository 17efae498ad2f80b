/*
 * Resolves the analytics screen name for an Activity. An ignored class yields null, a mapped class
 * yields its localized label, and any other class falls back to its simple class name. Lookups
 * match the exact runtime class, so registering a parent class does not cover its subclasses.
 */
package app.analytics

import android.app.Activity
import android.content.res.Resources
import com.gallavio.analytics.constants.ActivityName

class ActivityNameResolver(private val resources: Resources) {

    private val ignoredActivities = mutableListOf<Class<out Activity>>()

    private val activityNames = mutableMapOf<Class<out Activity>, ActivityName>()

    fun ignoreActivity(activity: Class<out Activity>) {
        ignoredActivities.add(activity)
    }

    fun mapActivityName(activity: Class<out Activity>, name: ActivityName) {
        activityNames[activity] = name
    }

    private fun simpleActivityName(activityClass: Class<*>): String {
        var name = activityClass.simpleName
        if (name.endsWith("Activity")) {
            // A class named exactly "Activity" keeps its name rather than becoming empty, while
            // "PhotoViewActivity" becomes "PhotoView".
            name = if (name.length > "Activity".length) {
                name.substring(0, name.length - "Activity".length)
            } else {
                name
            }
        }

        return name
    }

    fun resolveName(activity: Activity): String? {
        // The ignore check comes first, so a class that is both ignored and mapped still resolves
        // to null.
        if (ignoredActivities.contains(activity::class.java)) {
            return null
        }

        val name = activityNames[activity::class.java]
        return if (name != null) {
            EventExtras.activityLabel(name, resources)
        } else {
            // Every "Android" occurrence is removed, so "AndroidSettingsActivity" becomes
            // "AndroidSettings" and then "Settings".
            simpleActivityName(activity::class.java).replace("Android", "")
        }
    }
}
