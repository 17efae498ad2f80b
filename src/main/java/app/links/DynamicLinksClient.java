/*
 * Connects dynamic-link calls to the Play services GoogleApi framework. The static API object
 * pairs a client key with a builder, and each client passes that API, no options and default
 * settings to GoogleApi, which calls the builder to create a DynamicLinksClientImpl.
 */
package app.links;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import androidx.annotation.VisibleForTesting;

public class DynamicLinksClient extends GoogleApi<Api.ApiOptions.NoOptions> {

    /**
     * Lets the framework find the built DynamicLinksClientImpl; it must be the same key that API
     * registers below.
     */
    private static final Api.ClientKey<DynamicLinksClientImpl> CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<DynamicLinksClientImpl, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<DynamicLinksClientImpl, Api.ApiOptions.NoOptions>() {
                @Override
                public DynamicLinksClientImpl buildClient(Context context, Looper looper,
                                                ClientSettings clientSettings, Api.ApiOptions.NoOptions options,
                                                GoogleApiClient.ConnectionCallbacks callbacks,
                                                GoogleApiClient.OnConnectionFailedListener listener) {
                    return new DynamicLinksClientImpl(context, looper, clientSettings, callbacks, listener);
                }
            };

    /**
     * Declared after CLIENT_BUILDER and CLIENT_KEY because static initializers run in textual
     * order; if placed earlier it would receive null for both.
     */
    static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("DynamicLinks.API", CLIENT_BUILDER, CLIENT_KEY);

    @VisibleForTesting
    public DynamicLinksClient(@NonNull Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }
}
