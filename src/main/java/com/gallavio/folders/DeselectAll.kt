/*
 * Declares a singleton FoldersViewAction that carries no data.
 */
package com.gallavio.folders

object DeselectAll : FoldersViewAction()
