/*
 * Path step whose equality includes the mutable name and isShared fields.
 */
package com.gallavio.folders

import java.io.Serializable

data class FolderPathEntry(var name: String, val guid: String, var isShared: Boolean) : Serializable
