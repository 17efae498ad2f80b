/*
 * Builds the account storage summary from the configuration's quota, used and reserved sizes, with
 * size units taken from localized strings.
 */
package com.gallavio.client.controller

import app.localization.MessageResolver
import com.gallavio.client.configuration.Configuration
import com.gallavio.util.StringUtil

class StorageQuotaText(private val localization: MessageResolver, private val configuration: Configuration) {

    private fun formatSize(size: Long): String {
        return StringUtil.formatFileSize(
            size,
            localization.getString("accountsettings_unitsKB"),
            localization.getString("accountsettings_unitsMB"),
            localization.getString("accountsettings_unitsGB")
        )
    }

    private val totalStorage: Long
        get() = configuration.oldSpaceQuota

    private val reservedStorage: Long
        get() = configuration.oldSpaceSoftDelete

    private val usedStorage: Long
        get() = configuration.oldSpaceUsed

    /**
     * "\${I}" is the literal text ${I}, not a template; a limited quota fills ${I} with the used
     * size and ${N} with the total, an unlimited one fills only ${I}.
     */
    val summary: String
        get() = if (!hasStorageData()) "" else if (!isUnlimited) StringUtil.replaceAllOccurrences(
            StringUtil.replaceAllOccurrences(
                localization.getString("placeholder_acct_settings_storage"),
                "\${I}", formatSize(usedStorage)
            ), "\${N}", formatSize(totalStorage)
        ) else {
            StringUtil.replaceAllOccurrences(
                localization.getString("placeholder_acct_settings_storage_unlimited"),
                "\${I}",
                formatSize(usedStorage)
            )

        }

    /**
     * -1 marks a missing value: all three at -1 gives an empty summary, while any one known value,
     * even only the reserved size, counts as data.
     */
    fun hasStorageData(): Boolean {
        return totalStorage != -1L || reservedStorage != -1L || usedStorage != -1L
    }

    val isUnlimited: Boolean
        get() = configuration.isOldSpaceUnlimited
}
