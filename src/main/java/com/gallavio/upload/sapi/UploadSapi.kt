package com.gallavio.upload.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse
import io.reactivex.rxjava3.core.Single
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface for the endpoints under /sapi/upload/{mediaType}. getRemoteBinaryLength posts
 * with action=save and parses the reply as RemoteBinaryLengthError, so the stored length comes
 * back in an error-shaped body. The first two calls return Single. upload returns a Call that the
 * caller executes and can cancel itself. It also always sends lastupdate=true.
 */
interface UploadSapi {

    /**
     * Requests the length of the binary stored on the server for a media.
     *
     * @param mediaType the mediaType of the media to get the size of
     * @param headers the request header
     * @return the server response.
     *
     */
    @POST("/sapi/upload/{mediaType}?action=save")
    fun getRemoteBinaryLength(
        @Path("mediaType") mediaType: String,
        @HeaderMap headers: Map<String, String?>
    ): Single<Response<RemoteBinaryLengthError>>


    /**
     * Saves the metadata of the media to be uploaded in the future.
     *
     * @param saveMetadataRequest the request data [UploadSaveMetadataRequest]
     * @return a response from upload server: [UploadSaveMetadataResponse]
     */
    @POST("/sapi/upload/{mediaType}?action=save-metadata")
    fun saveMetadata(
        @Path("mediaType") mediaType: String,
        @Body saveMetadataRequest: BaseApiWrapper<UploadSaveMetadataRequest>
    ): Single<UploadSaveMetadataResponse>


    /**
     * Uploads the original binary file to server.
     *
     * @param binary the file to upload
     * @param acceptAsyncUpload whether the server may accept the upload asynchronously
     * @param headers header associated with the original
     */
    @POST("/sapi/upload/{mediaType}?action=save&lastupdate=true")
    fun upload(
        @Path("mediaType") mediaType: String,
        @Body binary: RequestBody,
        @Query("acceptasynchronous") acceptAsyncUpload: Boolean,
        @HeaderMap headers: Map<String, String?>
    ): Call<UploadResponse>
}
