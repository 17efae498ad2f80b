/*
 * Retrofit interface for the folder and link HTTP endpoints, where each method returns an RxJava
 * Single that sends its request once subscribed. Requests with a body are wrapped in
 * BaseApiWrapper. Some responses also come back wrapped, some as plain model types, and some as an
 * undecoded ResponseBody. Several methods share a path and differ only by the action query
 * parameter or by the body type.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.CreateLinkToFolderRequestBackCompat
import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderDeleteLinksResponse
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.rxjava3.core.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FolderSapi {

    /**
     * Same softdelete action as deleteFolder below, but the targets go in the wrapped body instead
     * of an id query parameter.
     */
    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolders(@Body request: BaseApiWrapper<DeleteFolderRequest>): Single<DeleteFolderResponse>

    @GET("/sapi/media/folder/root?action=get")
    fun getRootFolder(): Single<BaseApiWrapper<FolderWrapper>>

    /**
     * The parent folder id is sent as the parentid query parameter, and the result comes back
     * wrapped like getRootFolder.
     */
    @GET("/sapi/media/folder?action=list")
    fun listFolder(@Query("parentid") parentId: Long): Single<BaseApiWrapper<FolderWrapper>>

    @POST("/sapi/media/folder?action=get")
    fun getFolders(@Body request: BaseApiWrapper<GetFoldersRequest>): Single<BaseApiWrapper<FolderWrapper>>

    /**
     * The raw ResponseBody is returned without conversion, so the subscriber must read it and
     * close it.
     */
    @POST("/sapi/media/folder?action=add-item")
    fun addToFolder(@Body request: BaseApiWrapper<AddToFolderRequest>): Single<ResponseBody>

    @POST("/sapi/media/folder?action=remove-item")
    fun removeFromFolder(@Body request: BaseApiWrapper<RemoveFromFolderRequest>): Single<ResponseBody>

    /**
     * Shares action=save with renameFolder, and only the request body type tells the two
     * operations apart.
     */
    @POST("/sapi/media/folder?action=save")
    fun createFolder(@Body request: BaseApiWrapper<CreateFolderRequest>): Single<CreateFolderResponse>

    @POST("/sapi/media/folder?action=save")
    fun renameFolder(@Body request: BaseApiWrapper<RenameFolderRequest>): Single<RenameFolderResponse>

    @POST("/sapi/link/folder?action=save")
    fun saveLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequest>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    /**
     * Uses action=create with the BackCompat request type, while saveLink uses action=save; both
     * return the same wrapped response.
     */
    @POST("/sapi/link/folder?action=create")
    fun createLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequestBackCompat>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    @POST("/sapi/link?action=get")
    fun getLinks(@Body request: BaseApiWrapper<FolderGetLinksRequest>): Single<BaseApiWrapper<FolderGetLinksResponse>>

    @POST("/sapi/link?action=delete")
    fun deleteLinks(@Body request: BaseApiWrapper<FolderDeleteLinksRequest>): Single<BaseApiWrapper<FolderDeleteLinksResponse>>

    /**
     * Sends no body, only the single folder id as a query parameter.
     */
    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolder(@Query("id") id: Long): Single<DeleteFolderResponse>

}
