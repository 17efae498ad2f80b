/*
 * View action that carries a set of file guids and a tag string.
 */
package com.gallavio.folders

class FileGuidsAction(val fileGuids: Set<String>, val itemsTag: String) : FoldersViewAction()
