/*
 * Declares Retrofit suspend endpoints: one returns style metadata as AStyleTransferInfo, the other
 * streams the whole asset archive body.
 */
package com.altarel.styletransfer.download

import com.altarel.styletransfer.data.AStyleTransferInfo
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming

internal interface AstNetworkService {

    @GET("/styles/")
    suspend fun getAstInfo(): Response<AStyleTransferInfo>

    @GET("/styles/all")
    @Streaming
    suspend fun downloadAstData(): Response<ResponseBody>
}
