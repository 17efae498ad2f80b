/*
 * Builds a Retrofit client for the audio track service and fetches the track list synchronously,
 * converting each network track into a media item. The constructor sets up an OkHttp client that
 * carries an auth header interceptor, plus a Gson converter. It stores the generated service
 * proxy, which fetchTracks then calls for every request.
 */
package app.media4;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.featuredtracks.network.AudioTrackNetworkService;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class AudioTrackFetcher {

    /**
     * Retrofit-generated proxy, created once in the constructor; every fetch goes through it.
     */
    public AudioTrackNetworkService service;

    public AudioTrackFetcher(Executor callbackExecutor) {

        AuthHeaderInterceptor interceptor = new AuthHeaderInterceptor();
        Retrofit retrofit = buildRetrofit(callbackExecutor, interceptor);
        service = retrofit.create(AudioTrackNetworkService.class);
    }

    private Retrofit buildRetrofit(Executor callbackExecutor, Interceptor interceptor) {

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.addInterceptor(interceptor);

        Gson gson = new GsonBuilder().create();

        // The base URL is read from the app config once, at construction time, so a later config
        // change does not affect an existing fetcher.
        Retrofit.Builder builder =
                new Retrofit.Builder()
                        .baseUrl(AppConfigHolder.getAppConfig().getAudioTrackServiceUrl())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .callbackExecutor(callbackExecutor)
                        .client(okHttpBuilder.build());

        return builder.build();
    }

    /**
     * Blocks the calling thread for the whole network round trip. Converted tracks are appended to
     * output, not written in place of its contents, and the response's expiryDate is returned.
     * A failed fetch throws, so the caller does not reconcile the library against an empty list.
     */
    public long fetchTracks(List<MediaItem> output) {
        Call<TrackListResponse> trackListResponseCall = service.getTracks();
        TrackListResponse trackListResponse = null;
        try {
            Response<TrackListResponse> response = trackListResponseCall.execute();
            trackListResponse = response.body();
            // A non-2xx status and an empty body both become an IllegalStateException that carries
            // the HTTP code; for example, a 404 surfaces as "Track fetch failed: HTTP 404".
            if (!response.isSuccessful() || trackListResponse == null) {
                throw new IllegalStateException("Track fetch failed: HTTP " + response.code());
            }
            List<com.altarel.IMP.medialibrary.MediaItem> tracks = RtaCloudMapper.convertAll(trackListResponse.tracks);
            output.addAll(tracks);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Track fetch failed", e);
        }

        return trackListResponse.expiryDate;
    }

}
