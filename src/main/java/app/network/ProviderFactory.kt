/*
 * Gives Java and Kotlin callers static accessors for HTTP sessions, service creators and
 * repositories, all built from Controller's current configuration. The authenticated path runs
 * from AuthorizedHttpClients to a ServiceFactory on the encoded sync URL, which MediaSapiClient
 * and RestPlansRepository then wrap. The unauthenticated path runs from PlainHttpClients to a
 * UrlServiceFactory, with either a null URL or a given one. ProviderHelpers keeps no state and
 * builds new factory and repository objects on each call. Media store accessors go straight to
 * ServiceProvider.
 */
package app.network

import android.content.Context
import app.factory.ServiceProvider
import app.http.ClientSession
import app.http.ClientProvider
import app.http.ClientSupplier
import app.http.ServiceCreator
import app.http.ServiceFactory
import app.http.UrlServiceCreator
import app.http.UrlServiceFactory
import app.media.MediaApi
import app.subscription.plans.PlansRepository
import app.subscription.plans.RestPlansRepository
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.manualbackup.MediaStoreRepository
import com.gallavio.media.sapi.MediaSapiClient

object ProviderFactory {

    /**
     * The default variants take their Context from the configuration, while the others use the
     * Context the caller passes in.
     */
    @JvmStatic
    fun getDefaultProvider(): ClientSession = ProviderHelpers.getDefaultProvider()

    @JvmStatic
    fun getProvider(context: Context): ClientSession = ProviderHelpers.createProvider(context)

    @JvmStatic
    fun getDefaultClientProvider(): ServiceCreator = ProviderHelpers.getDefaultClient()

    @JvmStatic
    fun getClientProvider(context: Context): ServiceCreator = ProviderHelpers.createClient(context)

    @JvmStatic
    fun getMediaProvider(): MediaApi = ProviderHelpers.createMediaProvider()

    @JvmStatic
    fun getNotAuthenticatedProvider(): ClientSession = ProviderHelpers.createNotAuthenticatedProvider()

    @JvmStatic
    fun getServerProvider(): UrlServiceCreator = ProviderHelpers.createServerProvider()

    @JvmStatic
    fun getServerProviderForUrl(serverUrl: String): UrlServiceCreator = ProviderHelpers.createServerProviderForUrl(serverUrl)

    @JvmStatic
    fun getWcProvider(): PlansRepository = ProviderHelpers.createWcProvider()

    /**
     * This is an alias that returns the same kind of RestPlansRepository as getWcProvider.
     */
    @JvmStatic
    fun getPlansProvider(): PlansRepository = getWcProvider()

    @JvmStatic
    fun getGalleryMediaStoreProvider(context: Context): MediaStoreRepository = ServiceProvider.createGalleryMediaStore(context)

    @JvmStatic
    fun getMusicMediaStoreProvider(context: Context): MediaStoreRepository = ServiceProvider.createMusicMediaStore(context)

    private object ProviderHelpers {

        fun getDefaultProvider(): ClientSession = createProvider()

        // The default argument is evaluated on each call, and the configuration is read up to
        // three times, always from Controller.getInstance().
        fun createProvider(context: Context = getConfiguration().context): ClientSession =
            AuthorizedHttpClients.getClient(getConfiguration().buildSyncConfig(), getConfiguration(), context)

        fun getDefaultClient(): ServiceCreator = createClient()

        // Throws ClassCastException if the session from createProvider does not implement
        // ClientProvider.
        fun createClient(context: Context = getConfiguration().context): ServiceCreator =
            ServiceFactory(getConfiguration().encodedSyncUrl, createProvider(context) as ClientProvider)

        // Both the media and plans providers build a new authenticated ServiceCreator through
        // createClient with the configuration's context.
        fun createMediaProvider(): MediaApi = MediaSapiClient(createClient())

        fun createNotAuthenticatedProvider(): ClientSession = PlainHttpClients.getClient(getConfiguration())

        // A null URL here versus an explicit serverUrl below; both need the unauthenticated
        // session to implement ClientSupplier, or the cast throws.
        fun createServerProvider(): UrlServiceCreator =
            UrlServiceFactory(null, createNotAuthenticatedProvider() as ClientSupplier)

        fun createServerProviderForUrl(serverUrl: String): UrlServiceCreator =
            UrlServiceFactory(serverUrl, createNotAuthenticatedProvider() as ClientSupplier)

        fun createWcProvider(): PlansRepository = RestPlansRepository(createClient())

        // Every helper reads the configuration through this method, so each result reflects the
        // configuration at the moment of the call.
        private fun getConfiguration(): Configuration = Controller.getInstance().configuration
    }
}
