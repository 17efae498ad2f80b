/*
 * Downloads style-transfer data from a remote server using Retrofit over OkHttp. Every request
 * carries an authorization header built from a key and the current time. The service proxy is
 * created once, when the object is constructed, and is shared by both download methods.
 * downloadJson parses the info response with Gson and returns null on any failure. downloadZip
 * streams the raw response body into a file and lets errors reach the caller.
 */
package com.altarel.styletransfer.download

import android.util.Base64
import android.util.Log
import app.media4.AppConfigHolder
import com.google.gson.GsonBuilder
import com.altarel.styletransfer.data.AStyleTransferInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.Response as OkHttpResponse
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Simple class to download AST API data from the RSL server.
 */
internal class AstService {
    /**
     * Built once in init, so both download methods share one client, converter and interceptor.
     */
    private val service: AstNetworkService

    init {
        service = createRetrofit().create(AstNetworkService::class.java)
    }

    private fun createConverterFactory(): Converter.Factory {
        val gson = GsonBuilder().create()
        return GsonConverterFactory.create(gson)
    }

    /**
     * The interceptor is attached here, so every request made through this client gets the
     * authorization header.
     */
    private fun createHttpClientBuilder(): OkHttpClient.Builder {
        val httpClientBuilder = OkHttpClient.Builder()
        httpClientBuilder.addInterceptor(AuthInterceptor())
        return httpClientBuilder
    }

    /**
     * Gson converts JSON bodies into types like AStyleTransferInfo, while a raw ResponseBody, as
     * used for the zip, passes through without conversion.
     */
    private fun createRetrofit(): Retrofit {
        val client = createHttpClientBuilder()
        val retrofit = Retrofit.Builder()
            // The host's story SDK configuration may point the style server elsewhere (here: the local replacement server).
            .baseUrl(AppConfigHolder.getAppConfig()?.styleServerUrl ?: "https://api.styletransfer.example")
            .addConverterFactory(createConverterFactory())
            .client(client.build())
            .build()
        return retrofit
    }

    /**
     * This interceptor adds the x-rsl-authorization header to every request
     */
    class AuthInterceptor: Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): OkHttpResponse {
            // header() replaces any existing value, and the value is rebuilt for each request, so
            // the timestamp inside it is always current.
            val request = chain.request().newBuilder()
                .header("X-RSL-AUTHORIZATION", AuthHeaderProvider.buildAuthorization())
                .build()

            return chain.proceed(request)
        }
    }
    object AuthHeaderProvider {
        fun buildAuthorization(): String {
            // NO_WRAP keeps the Base64 output on one line with no trailing newline, which a header
            // value requires.
            val packedCredentials = "YOUR_API_KEY" + ":" + System.currentTimeMillis()
            val encodedCredentials : String = Base64.encodeToString(packedCredentials.toByteArray(), Base64.NO_WRAP)
            return "arslversdk:" + encodedCredentials
        }
    }

    suspend fun downloadZip(outFile: File) {
        // Exceptions from the call reach the caller. For a non-success status body() is null, so
        // nothing is written and outFile is left untouched.
        val response = service.downloadAstData()
        writeResponseBody(response.body(), outFile)
    }

    suspend fun downloadJson() : AStyleTransferInfo? {
        var result = null as Response<AStyleTransferInfo>?
        try {
            // Network or conversion failures end here with null, so callers cannot tell them apart
            // from an unsuccessful status.
            result = service.getAstInfo()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        try {
            Log.v("RT-AST", "AST response code=${result?.code()} result=$result error=${result?.errorBody()}")
            // Comparing with true also covers a null result. Non-2xx codes fall through to the
            // final null.
            if (result?.isSuccessful == true) {
                return result.body()
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        return null
    }

    fun writeResponseBody(body: ResponseBody?, outFile: File) {
        if(body == null) return
        Log.v("RT-AST", "AST download file: ${outFile.canonicalPath}")
        try {
            // Both streams are closed even on failure, and errors are logged and passed on to the
            // caller, since the file may hold just the bytes written so far.
            body.byteStream().use { inputStream ->
                FileOutputStream(outFile).use { outputStream ->
                    val buffer = ByteArray(4096)
                    var read: Int
                    // Copies in 4096-byte chunks until read returns -1. For example, 10000 bytes
                    // arrive as 4096, 4096, then 1808.
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                }
            }
        } catch (e2: Exception) {
            Log.e("RT-AST", "Error downloading styles", e2)
            throw e2
        }
    }
}
