/*
 * Converts a Label to and from WorkManager Data so a worker can rebuild it from its input; both
 * functions must use the same keys.
 */
package com.gallavio.android.work.label

import androidx.work.Data
import com.gallavio.client.source.Label
import com.gallavio.label.model.Cover

/**
 * When a key is missing, longs and ints read as -1, the boolean as false and strings as null. The
 * cover id is wrapped in a new Cover.
 */
fun Data.toLabel(): Label {
    return Label(
        getLong("label_id", -1),
        getString("label_guid"),
        getString("label_name"),
        getLong("label_setId", -1),
        getString("label_origin"),
        Cover().also { it.coverItemId = getLong("label_coverId", -1) },
        getString("label_labelType"),
        getInt("label_itemsCount", -1),
        getBoolean("label_isCollaborative", false)
    )
}

fun Data.Builder.putLabel(label: Label) = this
    .putLong("label_id", label.id)
    .putString("label_guid", label.guid)
    .putString("label_name", label.name)
    .putLong("label_setId", label.setId)
    .putString("label_origin", label.origin)
    .putLong("label_coverId", label.coverId)
    .putString("label_labelType", label.labelType)
    .putInt("label_itemsCount", label.itemsCount)
    .putBoolean("label_isCollaborative", label.isCollaborative)
