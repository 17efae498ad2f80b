/*
 * Uploads media items to a remote service through Retrofit calls wrapped in RxJava types.
 * getRemoteLength validates an item, saves its metadata and returns the id from the save response
 * as a Long. getLocalLength sends a Content-Range probe to ask how many bytes the server holds,
 * mapping a 308 reply or a 308 error to a byte count. startUpload streams the content from an
 * optional offset, emitting progress results and then one completed result. Its uploader and
 * cancelToken lambdas share a lock, a canceled flag and the current call.
 */
package com.gallavio.upload.sapi

import com.gallavio.media.model.File
import com.gallavio.media.model.Item
import com.gallavio.media.model.Picture
import com.gallavio.media.model.Track
import com.gallavio.media.model.Video
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.upload.model.CancelableUpload
import com.gallavio.upload.model.ClientProperty
import com.gallavio.upload.model.ICancelableUpload
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadCanceledException
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadResult
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse
import app.folderutil.FileChannelInputStream
import app.folderutil.InputStreamRequestBody
import app.folderutil.IsoDates
import app.folderutil.ProgressRequestBody
import app.http.ServiceCreator
import com.google.common.io.ByteStreams
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.Single
import java.io.FileInputStream
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

class UploadClient(private val authenticatedRestProvider : ServiceCreator,
                   private val uploadUrlRepository: UploadTokenProvider) : MediaUploader {

    /**
     * Created once, on first use, without an upload URL; the metadata and length queries use it,
     * while each upload builds its own service through lazyUploadSapi.
     */
    private val uploadSapi by lazy { authenticatedRestProvider.createService(UploadSapi::class.java) }

    /**
     * Each subscription fetches a fresh upload URL and creates a service bound to it; nothing is
     * cached here.
     */
    private fun lazyUploadSapi() : Single<UploadSapi> {
        return uploadUrlRepository.getUploadUrl()
            .map { authenticatedRestProvider.createService(UploadSapi::class.java, it) }
    }

    /**
     * Validation runs inside Single.fromCallable, so a missing name or mime reaches the subscriber
     * as an error instead of being thrown here. A response carrying an error field becomes a
     * SAPIException before its id is converted.
     */
    override fun getRemoteLength(item: Item): Single<Long> {
        return RequestBuilder.validateItemForSave(item)
            .map { RequestBuilder.buildSaveMetadataRequest(it) }
            .flatMap { uploadSapi.saveMetadata(item.mediatype.value, it) }
            .map { RequestBuilder.checkSaveMetadataResponse(it) }
            .map { it.id.toLong() }
    }

    /**
     * Requires a nonzero guid and size. A 308 reply becomes the range end plus one, and a
     * successful reply with Content-Length "0" becomes the full item size. onErrorResumeNext also
     * turns a 308 HttpErrorException into a count through its Range header; any other error passes
     * through.
     */
    override fun getLocalLength(item: Item): Single<Long> {
        return ResponseMapper.validateItemSingle(item)
            .map { ResponseMapper.buildContentRangeHeaders(it) }
            .flatMap { uploadSapi.getRemoteBinaryLength(item.mediatype.value, it) }
            .map { ResponseMapper.parseRemoteLength(it, item) }
            .onErrorResumeNext { ResponseMapper.handleUploadError(it) }

    }


    /**
     * The stream must be positioned at byte 0 of the item: a positive fromByte is skipped on the
     * stream itself. Nothing runs until the uploader Flowable is subscribed, and cancelToken may
     * be called from another thread at any point.
     */
    override fun startUpload(item: Item, inputStream: InputStream, acceptAsyncUpload : Boolean, fromByte: Long): ICancelableUpload {

        var uploadCall : Call<UploadResponse>? = null
        // Both locals are captured by the uploader and cancelToken lambdas, so cancelToken sees the call
        // created inside the emitter.
        var isCanceled = false
        // Guards the assignment of uploadCall together with isCanceled, so a cancel that arrives
        // before the call exists is caught at the recheck below, and a later one cancels the call
        // directly.
        val cancelLock = Any()

        return CancelableUpload(
            uploader = {
                lazyUploadSapi().toFlowable().flatMap { uploadSapi ->
                    Flowable.create<UploadResult>({ emitter ->

                        if (isCanceled) {
                            // tryOnError does not throw if the downstream is already disposed.
                            emitter.tryOnError(UploadCanceledException("Upload cancelled"))
                            return@create
                        }

                        try {
                            // A stream that is neither markable nor a FileInputStream throws here,
                            // and the catch below emits the failure as an error.
                            val markableStream = UploadHelper.ensureMarkable(inputStream)

                            // Validate item parameters before uploading
                            UploadHelper.validateItem(item)

                            // Example: size 1000 and fromByte 400 skip 400 bytes and send 600,
                            // matching the header "bytes 400-999/1000". Guava's skipFully throws
                            // EOFException if the stream ends early.
                            val contentLength = if (fromByte > 0) {
                                ByteStreams.skipFully(markableStream, fromByte)
                                item.size - fromByte
                            } else {
                                item.size
                            }

                            // Marking after the skip means any reset returns to the resume offset,
                            // not to byte 0.
                            markableStream.mark(Integer.MAX_VALUE)

                            val requestBody = UploadHelper.createRequestBody(
                                item.mime,
                                markableStream,
                                contentLength
                            )

                            // Progress results share this emitter with the completed result. With
                            // BackpressureStrategy.LATEST, a slow consumer may miss intermediate
                            // progress values.
                            val finalRequestBody = UploadHelper.createCountingRequestBody(
                                requestBody,
                                emitter,
                                fromByte
                            )

                            val headers = UploadHelper.buildUploadHeaders(item, fromByte)

                            // Creating the call and checking the flag under one lock closes the
                            // gap in which cancelToken could run between them. A call canceled
                            // here fails in execute, and the catch reports it as a cancellation.
                            synchronized(cancelLock) {
                                uploadCall = uploadSapi.upload(
                                    item.mediatype.value,
                                    finalRequestBody,
                                    acceptAsyncUpload,
                                    headers
                                )
                                if (isCanceled) {
                                    uploadCall?.cancel()
                                }
                            }

                            // execute blocks the subscribing thread until the server replies.
                            uploadCall?.let { call ->
                                val response = call.execute()

                                // A non-2xx status becomes an HttpException and an error field in
                                // the body becomes a SAPIException; both reach the catch below.
                                UploadHelper.validateResponse(response)

                                emitter.onNext(
                                    UploadResult.createCompletedResult(response.body()!!)
                                )
                                emitter.onComplete()
                            }
                        } catch (e: Exception) {
                            // Whatever exception a canceled call throws is reported as
                            // UploadCanceledException, so callers can tell a cancel from a
                            // failure.
                            if (uploadCall?.isCanceled == true) {
                                emitter.tryOnError(UploadCanceledException("Upload cancelled"))
                            } else {
                                emitter.tryOnError(e)
                            }
                        }
                    }, BackpressureStrategy.LATEST)
                }
            },
            cancelToken = {
                synchronized(cancelLock) {
                    // The flag covers a cancel that happens before any call exists; the emitter
                    // checks it on entry and again right after creating the call.
                    isCanceled = true
                    uploadCall?.cancel()
                }
            }
        )

    }




    private class UploadHelper {
        companion object {
            /**
             * Returns the stream unchanged if it supports mark, wraps a FileInputStream in
             * FileChannelInputStream, and otherwise throws.
             */
            fun ensureMarkable(inputStream: InputStream): InputStream {
                if (inputStream.markSupported()) {
                    return inputStream
                }

                if(inputStream is FileInputStream) {
                    return FileChannelInputStream(inputStream)
                }else {
                    throw Exception("InputStream must be markable or a FileInputStream")
                }
            }

            /**
             * require throws IllegalArgumentException. A guid of 0 is rejected here, while
             * negative guids pass.
             */
            fun validateItem(item: Item) {
                require(!item.mime.isNullOrEmpty()) { "Mime type cannot be null or empty" }
                require(item.size != 0L) { "Size cannot be 0" }
                require(item.guid != 0L) { "Item guid is mandatory" }
            }

            fun createRequestBody(
                mime: String,
                inputStream: InputStream,
                contentLength: Long
            ): RequestBody {
                return InputStreamRequestBody.create(mime.toMediaTypeOrNull(), inputStream, contentLength)
            }

            /**
             * Example: size 1000 with fromByte 0 gives only the size and id headers. With fromByte
             * 400 it also adds Content-Range "bytes 400-999/1000".
             */
            fun buildUploadHeaders(item: Item, fromByte: Long): MutableMap<String, String> {
                val headers = mutableMapOf(
                    "x-gallavio-file-size" to item.size.toString(),
                    "x-gallavio-id" to item.guid.toString()
                )


                if (fromByte > 0) {
                    val range = "bytes $fromByte-${item.size - 1}/${item.size}"
                    headers["Content-Range"] = range
                }

                if (item.isMovie) {
                   headers["x-gallavio-thumbnailoffset"] = "1"
                }

                return headers
            }

            fun createCountingRequestBody(
                body: RequestBody,
                emitter: FlowableEmitter<UploadResult>,
                fromByte: Long
            ): RequestBody {
                // Each progress callback is sent downstream at once with onNext.
                return ProgressRequestBody(body, fromByte) { progress ->
                    emitter.onNext(UploadResult.createProgressResult(progress))
                }
            }

            /**
             * A body with a non-null error field is treated as a failure even when the HTTP status
             * is successful.
             */
            private fun checkUploadResponse(uploadResponse: UploadResponse): UploadResponse {
                if (uploadResponse.error != null) {
                    throw SAPIException(uploadResponse.error)
                }
                return uploadResponse
            }

            fun validateResponse(response: Response<UploadResponse>) {
                if (!response.isSuccessful) {
                    throw HttpException(response)
                }
                // A successful response with no body throws NullPointerException at the !!
                // operator.
                checkUploadResponse(response.body()!!)
            }
        }
    }

    companion object ItemFactory {
        /**
         * The when covers all four media types and picks the concrete Item subclass. Each argument
         * is then copied in through its setter.
         */
        fun createItem(
            mediaType: Item.MediaType,
            name: String,
            creationDate: Long,
            modificationDate: Long,
            mime: String,
            size: Long,
            folderId: Long,
            favorite: Boolean,
            clientProperties: List<ClientProperty>,
            localUri: String?
        ): Item {

            val item = when (mediaType) {
                Item.MediaType.Picture -> Picture()
                Item.MediaType.Video -> Video()
                Item.MediaType.File -> File()
                Item.MediaType.Music -> Track()
            }

            item.setName(name)
            item.setCreationdate(creationDate)
            item.setModificationdate(modificationDate)
            item.setMime(mime)
            item.setSize(size)
            item.setFolderId(folderId)
            item.setIsFavorite(favorite)
            item.setClientProperties(clientProperties)
            item.setLocalUri(localUri)

            return item
        }
    }

    private class RequestBuilder {
        companion object {
            /**
             * Null client properties are sent as an empty list. Only a guid of -1 or lower is sent
             * as a null item uuid; 0 and above, including 0, are sent as they are.
             */
            fun buildSaveMetadataRequest(item: Item): BaseApiWrapper<UploadSaveMetadataRequest> {

                val name = item.getName()
                val creationdateIso : String = IsoDates.format(item.getCreationdate())
                val modificationdateIso : String = IsoDates.format(item.getModificationdate())
                val size : Long = item.getSize()
                val folderUuid = item.getFolderId()
                val mime = item.getMime()
                val clientProperties : List<ClientProperty> = item.getClientProperties() ?: emptyList()
                val favorite = item.isFavorite
                val itemUuid = if (item.getGuid() > -1) {
                    item.getGuid()
                } else {
                    null
                }

                val request = UploadSaveMetadataRequest(name, creationdateIso, modificationdateIso, mime, size, clientProperties, folderUuid, favorite, itemUuid)
                return BaseApiWrapper(request)
            }

            fun checkSaveMetadataResponse(saveMetadataResponse: UploadSaveMetadataResponse): UploadSaveMetadataResponse {
                if (saveMetadataResponse.error != null) {
                    throw SAPIException(saveMetadataResponse.error)
                }

                return saveMetadataResponse
            }

            /**
             * Checks run only when the Single is subscribed, so failures arrive as Single errors.
             */
            fun validateItemForSave(item: Item) : Single<Item> {
                // Wrap the exception
                return Single.fromCallable {
                    val name = item.getName()
                    if (name.isNullOrEmpty()) {
                        throw IllegalArgumentException("Item name cannot be null or empty")
                    }

                    val mime = item.getMime()
                    if (mime.isNullOrEmpty()) {
                        throw IllegalArgumentException("Mime type cannot be null or empty")
                    }

                    item
                }
            }
        }
    }

    private class ResponseMapper {
        companion object {
            fun buildContentRangeHeaders(item: Item) : Map<String, String> {
                return mapOf(
                    "x-gallavio-id" to item.guid.toString(),
                    "Content-Range" to "bytes */${item.size}"
                )
            }

            /**
             * Only a 308 HttpErrorException recovers. The first value of its Range header is
             * parsed, and a missing header yields 0.
             */
            fun handleUploadError(error: Throwable): Single<out Long> {
                return if (error is HttpErrorException && error.code == 308) {
                    val range = error.headers["Range"] as List<String>?
                    val lastByte = parseRangeEnd(range?.first())
                    Single.just(lastByte)
                } else {
                    Single.error(error)
                }
            }

            /**
             * The text after the first '-' is read as the last stored index, plus one. Example:
             * "bytes=0-599" gives 599 + 1 = 600. A null header, a missing dash or a non-numeric
             * tail such as "599/1000" gives 0.
             */
            private fun parseRangeEnd(rangeHeader: String?): Long {
                if (rangeHeader == null) return 0L

                val lastByteIndex =
                    rangeHeader.indexOf("-").takeIf { it != -1 }
                        ?.let { it + 1 }
                        ?.let { rangeHeader.substring(it).trim() }
                        ?: return 0L

                return try {
                    lastByteIndex.toLong() + 1
                } catch (_: Exception) {
                    0L
                }
            }

            /**
             * A 308 without a Range header means nothing is stored and returns 0. Any other
             * non-2xx status throws HttpException.
             */
            fun parseRemoteLength(serverResponse: Response<RemoteBinaryLengthError>, item: Item): Long {
                // http 308 = resume incomplete
                return if (serverResponse.code() == 308) {
                    val range = serverResponse.headers().get("Range") ?: return 0
                    parseRangeEnd(range)
                } else if (!serverResponse.isSuccessful) {
                    throw HttpException(serverResponse)
                } else {
                    extractSize(serverResponse, item)
                }
            }

            /**
             * On success, Content-Length "0" is taken to mean the full item is stored and returns
             * item.size. An error field in the body becomes a SAPIException, and anything else
             * returns 0.
             */
            private fun extractSize(
                serverResponse: Response<RemoteBinaryLengthError>,
                item: Item
            ): Long {
                return when {
                    serverResponse.headers().get("Content-Length") == "0" -> item.size
                    serverResponse.body()?.error != null -> throw SAPIException(serverResponse.body()?.error)
                    else -> 0L
                }
            }

            /**
             * Checks guid and size lazily inside the Single, so a zero value reaches the
             * subscriber as an error.
             */
            fun validateItemSingle(item: Item) : Single<Item> {
                return Single.fromCallable {
                    if (item.guid == 0L) {
                        throw IllegalArgumentException("Item guid is mandatory")
                    }

                    if (item.size == 0L) {
                        throw IllegalArgumentException("Item size is mandatory")
                    }

                    item
                }
            }
        }
    }
}
