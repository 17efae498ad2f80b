/*
 * Implements TokenValidator by building one Retrofit client for MobileConnectSapi in the
 * constructor and sending each validation through it. Response bodies are parsed by Gson with a
 * custom deserializer for Item, and each call comes back as an RxJava 3 Single that runs when
 * subscribed.
 */
package app.auth;

import com.gallavio.media.model.Item;
import com.gallavio.media.sapi.MediaItemDeserializer;
import com.gallavio.mobileconnect.model.MobileConnectValidateRequest;
import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.mobileconnect.sapi.MobileConnectSapi;
import com.gallavio.sapi.BaseApiWrapper;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Single;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitTokenValidator implements TokenValidator {

    private final MobileConnectSapi service;

    public RetrofitTokenValidator(OkHttpClient client, String baseUrl) {
        GsonBuilder gson = new GsonBuilder();
        // Registers MediaItemDeserializer so that any Item in a response is built by it instead of
        // by Gson's default reflection.
        gson.registerTypeAdapter(Item.class, new MediaItemDeserializer());

        service = new Retrofit.Builder()
                .baseUrl(ensureTrailingSlash(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(gson.create()))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(client)
                .build()
                .create(MobileConnectSapi.class);
    }

    /**
     * Retrofit rejects base URLs that do not end in "/", so "/api" becomes "/api/" and "/api/" is
     * left as it is. A null baseUrl throws NullPointerException here.
     */
    private String ensureTrailingSlash(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    @Override
    public Single<BaseApiWrapper<ValidateTokens>> validate(String accessToken, String uid) {
        MobileConnectValidateRequest request = MobileConnectValidateRequest.from(accessToken, uid);
        // Wraps the request in the envelope that the service's validate call accepts, passing null
        // as the second constructor argument.
        BaseApiWrapper validateRequest = new BaseApiWrapper<>(request, null);
        return service.validate(validateRequest);
    }
}
