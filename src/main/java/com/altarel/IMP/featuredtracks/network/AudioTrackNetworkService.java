/*
 * Retrofit service declaring one GET request to /tracks that yields a TrackListResponse.
 */
package com.altarel.IMP.featuredtracks.network;

import retrofit2.Call;
import retrofit2.http.GET;

import app.media4.TrackListResponse;

public interface AudioTrackNetworkService
{
    @GET("/tracks")
    Call<TrackListResponse> getTracks();
}
