/*
 * Handles a push about itemId. It loads the stored AlveLin record and, only if that record reports
 * itself stale, downloads the item's large thumbnail and passes the bitmap to the notification
 * controller. Every run builds a new authorized HTTP session, image loader and URL provider from
 * the Controller's configuration. The chain runs on the IO scheduler, and errors are sent to
 * RxUtils.logError.
 */
package app.push;

import android.content.Context;
import android.graphics.Bitmap;

import app.store.StoreWrapper;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.service.ThumbnailUrlProvider;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.alvelin.AlveLinRepository;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.http.ClientSession;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.network.AuthorizedHttpClients;

import app.dialog.PlatformLocator;

public class AlveLinPushHandler implements Runnable {
    private final String itemId;

    public AlveLinPushHandler(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Builds the session from the sync config and configuration, so image downloads go through the
     * authorized HTTP client.
     */
    private static ClientSession createProvider(Context context) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return AuthorizedHttpClients.getClient(configuration.buildSyncConfig(), configuration, context);
    }

    private static ImageLoader createDownloader(Context context) {
        return PicassoImageLoader.getInstance(context, createProvider(context));
    }

    private ThumbnailUrlProvider createUrlProvider() {
        return new ImageUrlProvider(Controller.getInstance().getConfiguration());
    }

    private static Maybe<AlveLin> loadPotd() {
        StoreWrapper storeWrapper = new StoreWrapper(PlatformLocator.getController().getPlugin());
        return new AlveLinRepository(storeWrapper).observeStored();
    }

    private String buildLogMessage() {
        return "New POTD push notification for item " + itemId;
    }

    /**
     * flatMap adapter: the bitmap URL is derived from this handler's itemId.
     */
    private MaybeSource<Bitmap> loadBitmapObservable(AlveLin alveLin) throws Throwable {
        return loadBitmap();
    }

    private Maybe<Bitmap> loadBitmap() {
        String url = createUrlProvider().getLargeThumbnailUrl(itemId);
        return createDownloader(Controller.getInstance().getConfiguration().getContext())
                .loadBitmap(url, ImageLoadOptions.defaults());
    }

    /**
     * Hands the downloaded bitmap to the notification controller, which shows the AlveLin
     * notification with it.
     */
    private void storeBitmap(Bitmap bitmap) {
        Controller.getInstance().getNotificationController().showAlveLinNotification(bitmap);
    }

    @Override
    public void run() {
        Logger.info("AlveLinPushHandler", this::buildLogMessage);

        // If nothing is stored, or isStale returns false, the Maybe completes empty and no
        // download or notification happens. subscribeOn moves both the store read and the download
        // off the calling thread.
        loadPotd()
                .filter(AlveLin::isStale)
                .flatMap(this::loadBitmapObservable)
                .subscribeOn(Schedulers.io())
                .subscribe(this::storeBitmap, RxUtils.logError);
    }
}
