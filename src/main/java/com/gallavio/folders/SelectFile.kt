/*
 * FoldersViewAction carrying one fileGuid string, fixed when the instance is built.
 */
package com.gallavio.folders

internal class SelectFile(val fileGuid: String) : FoldersViewAction()
