/*
 * Builds a ServiceCreator whose Retrofit services send every request with a Basic Authorization
 * header for the given user and password, parse JSON with Gson and return RxJava 3 types.
 */
package server

import app.http.ServiceCreator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit services on the server stand-in at url, each call signed in as user with Basic credentials. */
fun basicAuthServiceCreator(url: String, user: String, password: String) = object : ServiceCreator {
    // The one-argument form uses the url given to basicAuthServiceCreator as the base URL.
    override fun <T> createService(service: Class<T>): T = createService(service, url)
    override fun <T> createService(service: Class<T>, baseUrl: String): T {
        // A new OkHttpClient is built for each service; its interceptor copies each request and
        // adds the credentials header before sending it on.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", Credentials.basic(user, password)).build())
        }.build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build().create(service)
    }
}
