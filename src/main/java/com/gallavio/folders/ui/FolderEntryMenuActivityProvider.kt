/*
 * Reads the fragment's activity at each call, so it is null while the fragment is not attached.
 */
package com.gallavio.folders.ui

import android.app.Activity

class FolderEntryMenuActivityProvider(
    private val fragment: FoldersFragment
) : () -> Activity? {

    override fun invoke(): Activity? =
        fragment.activity

}
