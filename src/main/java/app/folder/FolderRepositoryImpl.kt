/*
 * Implements the folder repository over the FolderSapi service. Each call builds a request,
 * usually wrapped in BaseApiWrapper, and maps the reply. Constructing an instance creates the
 * service and stores it in the shared top-level folderService, so a repository must be built
 * before any code reads that property. Replies are handled in three ways: checkSuccess before
 * reading data, an explicit error test that throws SAPIException, or checkResponse with the value
 * then dropped into a Completable. A throw inside map makes the Single fail instead of emitting.
 */
package app.folder

import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.folder.sapi.FolderSapi
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException

import app.folderutil.checkResponse
import app.folderutil.checkSuccess
import app.http.ServiceCreator

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class FolderRepositoryImpl(
    authenticatedRestProvider: ServiceCreator
) : FolderRepository {

    /**
     * Each new instance replaces the shared service, so every reader of folderService gets the
     * service created by the most recently constructed repository.
     */
    init {
        // Create the instance of the service
        folderService = authenticatedRestProvider.createService(FolderSapi::class.java)
    }


    override fun getFolders(folderIds: List<Long>): Single<List<Folder>> {
        // The reply is checked before its folder list is read, and an exception thrown in either
        // map ends the Single with that error.
        return folderService.getFolders(
            BaseApiWrapper(
                GetFoldersRequest(folderIds)
            )
        ).map { it.checkSuccess() }
            .map { it.data.folders }
    }

    override fun getLinks(
        folderIds: List<Long>,
        limit: Int,
        cursor: String?
    ): Single<List<FolderLink>> {
        // Limit and cursor go into the request exactly as given, and createCursorList turns the
        // reply's data into the emitted list.
        return folderService.getLinks(
            BaseApiWrapper(
                FolderGetLinksRequest(folderIds, limit, cursor)
            )
        ).map { it.checkSuccess() }
            .map { it.data.createCursorList() }
    }

    override fun getRootFolder(): Single<List<Folder>> {
        // Folders are read from data with no success check in between.
        return folderService.getRootFolder()
            .map { it.data.folders }
    }

    override fun createFolder(name: String, parentFolderId: Long): Single<CreateFolderResponse> {
        return folderService.createFolder(
            BaseApiWrapper(
                CreateFolderRequest(name, parentFolderId), null
            )
        ).map {
            // A non-null error becomes a SAPIException carrying its code and message, so the
            // Single fails; otherwise the whole response is emitted unchanged.
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            it
        }
    }

    override fun deleteFolder(folderId: Long): Single<DeleteFolderResponse> {
        // The id is passed directly instead of inside a BaseApiWrapper, with the same error test
        // as createFolder.
        return folderService.deleteFolder(folderId).map {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            it
        }
    }

    override fun deleteFolders(folderIds: List<Long>): Single<DeleteFolderResponse> {
        // Sends all ids in one request and applies the same error test as createFolder.
        return folderService.deleteFolders(
            BaseApiWrapper(
                DeleteFolderRequest(folderIds), null
            )
        ).map {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            it
        }
    }

    override fun renameFolder(folderId: Long, name: String): Single<RenameFolderResponse> {
        return folderService.renameFolder(
            BaseApiWrapper(
                RenameFolderRequest(folderId, name), null
            )
        ).map {
            if (it.error != null) throw SAPIException(it.error.code, it.error.message)
            it
        }
    }

    override fun listFolder(folderId: Long): Single<List<Folder>> {
        // As in getRootFolder, folders come straight from data without a check.
        return folderService.listFolder(folderId).map { it.data.folders }
    }

    override fun addToFolder(items: List<Long>, folderId: Long): Completable {
        // checkResponse runs on the reply and ignoreElement discards its result, so subscribers
        // see only completion or an error.
        return folderService.addToFolder(BaseApiWrapper(
            AddToFolderRequest(items, folderId), null
        )).map { it.checkResponse() }
            .ignoreElement()
    }

    override fun removeFromFolder(items: List<Long>, folderId: Long): Completable {
        return folderService.removeFromFolder(
            BaseApiWrapper(
                RemoveFromFolderRequest(items, folderId), null
            ))
            .map { it.checkResponse() }
            .ignoreElement()
    }

    override fun deleteLinks(folderIds: List<Long>): Completable {
        // Completes once checkSuccess returns for the reply; the reply's data is never read.
        return folderService.deleteLinks(
            BaseApiWrapper(
                FolderDeleteLinksRequest(folderIds)
            ))
            .map { it.checkSuccess() }
            .ignoreElement()
    }

    override fun createLink(folderId: Long): Single<String> {
        // Sends only the folder id, leaving the other request fields at their defaults, and emits
        // the url from the checked reply.
        return folderService.saveLink(
            BaseApiWrapper(
                CreateLinkToFolderRequest(folderid = folderId)
            )
        ).map { it.checkSuccess() }
            .map { it.data.url }
    }

    /**
     * Uses the same saveLink call as createLink, so the two differ only in the request fields they
     * set.
     */
    override fun createPasswordLink(
        folderId: Long,
        password: String?,
        expiresInMinutes: Long?,
        expirationDate: Long?): Single<String> {
        // Nulls are forwarded unchanged, and expiresInMinutes goes into the request field expires.
        return folderService.saveLink(
            BaseApiWrapper(
                CreateLinkToFolderRequest(folderid = folderId,
                    password = password,
                    expires = expiresInMinutes,
                    expirationDate = expirationDate)
            )
        ).map { it.checkSuccess() }
            .map { it.data.url }
    }
}
