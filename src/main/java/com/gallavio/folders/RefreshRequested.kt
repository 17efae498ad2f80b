/*
 * Data-less singleton FoldersViewAction; as an object it has exactly one instance.
 */
package com.gallavio.folders

object RefreshRequested : FoldersViewAction()
