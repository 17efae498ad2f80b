/*
 * Singleton FoldersViewAction with no payload; every reference is the same object.
 */
package com.gallavio.folders

object SelectAll : FoldersViewAction()
