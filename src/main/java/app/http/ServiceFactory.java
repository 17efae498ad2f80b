/*
 * Creates Retrofit services on the client from ClientProvider. Each service uses Gson with
 * MediaItemDeserializer for Item, a converter consulted before Gson, and RxJava 3 call adapters.
 * The one-argument createService reads the base URL from the UrlProvider on every call, and every
 * call builds a new Gson and a new Retrofit.
 */
package app.http;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.folderutil.NullOnEmptyConverterFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory implements ServiceCreator {
    private final AuthenticatorInterceptorInterfaces.UrlProvider urlSource;
    private final ClientProvider clientProvider;

    public ServiceFactory(String baseUrl, ClientProvider clientProvider) {
        // Wraps the fixed URL in a lambda UrlProvider, so both constructors share the same fields
        // and code path.
        this(() -> baseUrl, clientProvider);
    }

    public ServiceFactory(AuthenticatorInterceptorInterfaces.UrlProvider urlSource, ClientProvider clientProvider) {
        this.urlSource = urlSource;
        this.clientProvider = clientProvider;
    }

    private String ensureTrailingSlash(String baseUrl) {
        // Retrofit rejects a base URL whose path lacks a trailing slash, so a URL ending in "/v1"
        // becomes "/v1/", and one already ending in "/" stays as it is.
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    @Override
    public <T> T createService(Class<T> service) {
        return createService(service, urlSource.getUrl());
    }

    @Override
    public <T> T createService(Class<T> service, String baseUrl) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Item.class, new MediaItemDeserializer());
        Gson gson = gsonBuilder.create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ensureTrailingSlash(baseUrl))
                .addConverterFactory(NullOnEmptyConverterFactory.Companion.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(clientProvider.getClient())
                .build();
        return retrofit.create(service);
    }
}
