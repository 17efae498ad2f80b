/*
 * Builds Retrofit services the same way as ServiceFactory: Gson with MediaItemDeserializer for
 * Item, a converter tried before Gson, and RxJava 3 adapters. It takes the OkHttpClient from a
 * ClientSupplier instead of a ClientProvider.
 */
package app.http;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.folderutil.NullOnEmptyConverterFactory;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UrlServiceFactory implements UrlServiceCreator {

    private final String baseUrl;

    private final ClientSupplier clientSupplier;

    public UrlServiceFactory(String baseUrl, ClientSupplier clientSupplier) {
        this.baseUrl = baseUrl;
        this.clientSupplier = clientSupplier;
    }

    private String ensureTrailingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Adds a trailing slash to the URL passed in, which Retrofit requires, and asks the supplier
     * for its client on every call.
     */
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
                .client(clientSupplier.getClient())
                .build();
        return retrofit.create(service);
    }
}
