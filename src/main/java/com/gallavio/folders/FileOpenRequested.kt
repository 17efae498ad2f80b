/*
 * Action with a file guid and media type, as a plain class without data equality.
 */
package com.gallavio.folders

class FileOpenRequested(val fileGuid: String, val mediaType: String) : FoldersViewAction()
