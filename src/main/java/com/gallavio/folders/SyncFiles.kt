/*
 * FoldersViewAction pairing a Set of distinct file guids with a bwsForced flag.
 */
package com.gallavio.folders

internal class SyncFiles(
	val filesGuid: Set<String>,
	val bwsForced: Boolean
) : FoldersViewAction()
