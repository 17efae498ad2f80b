/*
 * Declares the folder operations the app relies on, as RxJava types. Calls that return data emit
 * one Single. Adding to and removing from a folder, and deleting links, complete or fail as a
 * Completable. Folders are addressed by Long ids, and both link calls emit a String.
 */
package app.folder

import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.RenameFolderResponse

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface FolderRepository {
    fun getRootFolder(): Single<List<Folder>>
    fun createFolder(name: String, parentFolderId: Long): Single<CreateFolderResponse>
    fun deleteFolder(folderId: Long): Single<DeleteFolderResponse>
    fun deleteFolders(folderIds: List<Long>): Single<DeleteFolderResponse>
    fun renameFolder(folderId: Long, name: String): Single<RenameFolderResponse>
    fun listFolder(folderId: Long): Single<List<Folder>>

    fun addToFolder(items: List<Long>, folderId: Long): Completable
    fun removeFromFolder(items: List<Long>, folderId: Long): Completable

    fun getFolders(folderIds: List<Long>): Single<List<Folder>>

    /**
     * When called through this interface, omitted arguments mean no folder filter, a page size of
     * 100 and no cursor. In Kotlin, an override inherits these defaults and cannot redeclare them.
     */
    fun getLinks(folderIds: List<Long> = emptyList(), limit: Int = 100, cursor: String? = null): Single<List<FolderLink>>
    fun deleteLinks(folderIds: List<Long>): Completable


    // Create link to a single folder folderId
    fun createLink(folderId: Long): Single<String>
    // Create link with password to a single folder folderId
    fun createPasswordLink(folderId:Long,
                           password: String?,
                           expiresInMinutes: Long?,
                           expirationDate: Long?): Single<String>

}
