/*
 * Turns analytics constants and AnalyticsParams into strings and Bundles, and normalizes cloud
 * values, source tags and event names. Each label helper resolves a constant's resId through
 * Resources. toBundle writes enum extras, then value extras, then custom extras, so a later group
 * overwrites an earlier entry under the same key. getExtraString and toStringMap build on these
 * helpers. trackUri parses a URI's query into custom extras and sends an event named by its
 * "eventname" parameter.
 */
package app.analytics

import android.content.res.Resources
import android.os.Bundle
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.util.toStringMap
import com.gallavio.util.StringUtil
import analytics.Analytics2
import tracking.AnalyticsParams

class EventExtras {

    companion object helper {

        /**
         * Both null and "omh" map to "cloud", and any other value passes through unchanged.
         */
        fun normalizeCloud(cloudValue: String?): String {
            if (cloudValue == null || cloudValue == "omh") {
                return "cloud"
            } else {
                return cloudValue
            }
        }

        /**
         * " - " is replaced first, so "Photo - Share" becomes "Photo_Share" rather than
         * "Photo___Share", and "Share item-list" becomes "Share_item_list".
         */
        fun normalizeEventName(eventName: String): String {
            return eventName.replace(" - ", "_").replace(" ", "_").replace("-", "_")
        }

        /**
         * Matching is exact and case-sensitive, and any tag outside the four listed returns null.
         */
        @JvmStatic
        fun itemExtraForSource(sourceTag: String): ExtraValue? {
            return when(sourceTag) {
                "gallery" -> ExtraValue.ITEM_GALLERY
                "music" -> ExtraValue.ITEM_MUSIC
                "family" -> ExtraValue.ITEM_FAMILY
                "files" -> ExtraValue.ITEM_FILES
                else -> null
            }
        }

        /**
         * Accepts the same four tags as itemExtraForSource but yields the NAME_ values, with null
         * for anything else.
         */
        fun nameExtraForSource(sourceTag: String): ExtraValue? {
            return when(sourceTag) {
                "gallery" -> ExtraValue.NAME_GALLERY
                "music" -> ExtraValue.NAME_MUSIC
                "family" -> ExtraValue.NAME_FAMILY
                "files" -> ExtraValue.NAME_FILES
                else -> null
            }
        }

        /**
         * For a key present in both maps, the enum extra wins. The result is null when extras is
         * null or neither map holds the key.
         */
        fun getExtraString(extras: AnalyticsParams?, extraKey: ExtraKey, resources: Resources): String? {
            if (extras == null) {
                return null
            }

            val valueEnum = extras.enumExtras().get(extraKey)
            if (valueEnum != null) {
                return extraValueLabel(valueEnum, resources)
            }

            return extras.valueExtras().get(extraKey)?.toString()
        }

        fun toBundle(extras: AnalyticsParams?, resources: Resources): Bundle {
            if (extras == null) {
                // Bundle.EMPTY is a shared empty instance, so callers must copy it before adding
                // entries.
                return Bundle.EMPTY
            }
            val bundle = Bundle()
            // Enum extras are stored as localized value labels under localized key labels.
            extras.enumExtras().forEach { (extra, value) ->
                bundle.putString(extraKeyLabel(extra, resources), extraValueLabel(value, resources))
            }
            // String, Int, Long, Double and Boolean keep their Bundle types, and any other value
            // is stored through toString().
            extras.valueExtras().forEach { (extra, value) ->
                when(value) {
                    is String -> bundle.putString(extraKeyLabel(extra, resources), value)
                    is Int -> bundle.putInt(extraKeyLabel(extra, resources), value)
                    is Long -> bundle.putLong(extraKeyLabel(extra, resources), value)
                    is Double -> bundle.putDouble(extraKeyLabel(extra, resources), value)
                    is Boolean -> bundle.putBoolean(extraKeyLabel(extra, resources), value)
                    else -> bundle.putString(extraKeyLabel(extra, resources), value.toString())
                }
            }
            // Custom extras use their raw string keys without any resource lookup.
            extras.customExtras().forEach { (key, value) ->
                when(value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Boolean -> bundle.putBoolean(key, value)
                    else -> bundle.putString(key, value.toString())
                }
            }
            return bundle
        }

        fun toStringMap(extras: AnalyticsParams?, resources: Resources): Map<String, String> {
            return toBundle(extras, resources).toStringMap()
        }

        fun trackUri(monitor: Analytics2, uri: String) {
            val extras = StringUtil.parseQueryParams(uri)
            // Removing "eventname" keeps it out of the extras, and a missing or empty name drops
            // the event entirely.
            val eventName = extras.remove("eventname")
            if (eventName.isNullOrEmpty()) {
                return
            }
            monitor.trackEvent(eventName, nonEmptyExtras(extras))
        }

        /**
         * Empty values are skipped, so "?eventname=x&a=&b=1" sends only b=1 as a custom extra.
         */
        private fun nonEmptyExtras(extras: Map<String, String>): AnalyticsParams {
            val params = AnalyticsParams()
            extras.forEach { (key, value) ->
                if (value.isNotEmpty()) {
                    params.putCustomExtra(key, value)
                }
            }
            return params
        }

        /**
         * Each label helper calls getString on the constant's resId, which throws
         * Resources.NotFoundException if the resource is missing.
         */
        fun eventLabel(event: Event, resources: Resources): String {
            return resources.getString(event.resId)
        }

        fun extraValueLabel(value: ExtraValue, resources: Resources): String {
            return resources.getString(value.resId)
        }

        fun extraKeyLabel(extra: ExtraKey, resources: Resources): String {
            return resources.getString(extra.resId)
        }

        fun appInfoKeyLabel(key: AppInfoKey, resources: Resources): String {
            return resources.getString(key.resId)
        }

        fun appInfoValueLabel(value: AppInfoValue, resources: Resources): String {
            return resources.getString(value.resId)
        }

        fun activityLabel(activity: ActivityName, resources: Resources): String {
            return resources.getString(activity.resId)
        }
    }
}
