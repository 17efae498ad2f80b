package tracking

import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue

/**
 * The extras of one analytics event: values from the ExtraValue catalogue, other values under an
 * ExtraKey, and custom keys (from links). Null values are not kept.
 */
class AnalyticsParams {

    private val enumExtras = LinkedHashMap<ExtraKey, ExtraValue>()
    private val valueExtras = LinkedHashMap<ExtraKey, Any>()
    private val customExtras = LinkedHashMap<String, Any>()

    fun put(key: ExtraKey, value: Any?): AnalyticsParams {
        when (value) {
            null -> {}
            is ExtraValue -> enumExtras[key] = value
            else -> valueExtras[key] = value
        }
        return this
    }

    fun putExtra(key: ExtraKey, value: Any?) = put(key, value)

    fun putExtraValue(key: ExtraKey, value: Any?) = put(key, value)

    fun putValue(key: ExtraKey, value: Any?) = put(key, value)

    fun putString(key: ExtraKey, value: String?) = put(key, value)

    fun putStringExtra(key: ExtraKey, value: String?) = put(key, value)

    fun putCustomExtra(key: String, value: Any?): AnalyticsParams {
        if (value != null) {
            customExtras[key] = value
        }
        return this
    }

    fun enumExtras(): Map<ExtraKey, ExtraValue> = enumExtras

    fun valueExtras(): Map<ExtraKey, Any> = valueExtras

    fun customExtras(): Map<String, Any> = customExtras
}
