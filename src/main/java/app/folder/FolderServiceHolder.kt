/*
 * Holds the shared FolderSapi; reading it before FolderRepositoryImpl assigns it throws.
 */
package app.folder

import com.gallavio.folder.sapi.FolderSapi

lateinit var folderService: FolderSapi
