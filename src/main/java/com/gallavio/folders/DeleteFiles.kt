/*
 * FoldersViewAction carrying a Set of file guids, so each guid appears at most once.
 */
package com.gallavio.folders

internal class DeleteFiles(val fileGuids: Set<String>) : FoldersViewAction()
