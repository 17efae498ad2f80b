/*
 * Creates a media set from local item ids and emits its URL. fetch maps the ids to remote guids
 * and checks both the guid count and the upload state. It then requires cloud access, parses the
 * guids back to longs and asks the media API to create the set under the album name. Because
 * subscribeOn governs the whole chain from Single.just, every step runs on the IO scheduler.
 */
package app.media.link;

import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.media.model.SaveMediaSetResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.media.MediaApi;
import app.mediametadata.MediaMetadataUtils;
import app.network.ProviderFactory;
import app.plugins.SyncSource;

public class MediaSetUrlFetcher implements UrlSupplier {

    private final List<Long> ids;
    private final SyncSource session;
    private final MediaApi repository;
    private final FeatureFlags connectivity;
    private final String albumName;

    public MediaSetUrlFetcher(
            List<Long> ids,
            SyncSource session,
            String albumName,
            MediaApi repository,
            FeatureFlags connectivity
    ) {
        this.ids = ids;
        this.session = session;
        this.repository = repository;
        this.connectivity = connectivity;
        this.albumName = albumName;
    }

    private List<String> toRemoteIds(List<Long> ids) throws RemoteContentMismatchException {
        List<String> remoteIds = MediaMetadataUtils.getGuidsByIds(ids, session.getTable());
        // Any difference in count between ids and returned guids fails the request; for example, 3
        // ids but 2 guids raises RemoteContentMismatchException carrying both lists.
        if (ids.size() != remoteIds.size()) {
            throw new RemoteContentMismatchException(session.getId(), ids, remoteIds);
        }
        // Even when the counts match, the same exception is raised when allItemsUploadDone reports
        // false for these ids.
        if (!MediaMetadataUtils.allItemsUploadDone(ids, session.getTable())) {
            throw new RemoteContentMismatchException(session.getId(), ids, remoteIds);
        }
        return remoteIds;
    }

    private SingleSource<SaveMediaSetResponse> saveMediaSet(List<Long> remoteIds) throws Throwable {
        return repository.createMediaSet(remoteIds, albumName, null, null, null);
    }

    private Single<String> requestUrls(List<String> remoteIds) throws NoNetworkException {
        if (!connectivity.isCloudEnabled()) {
            throw new NoNetworkException();
        }

        // Guids are parsed with Long.parseLong, so a non-numeric guid ends the stream with
        // NumberFormatException; toList gathers them into one list for a single createMediaSet
        // call.
        return Observable.fromIterable(remoteIds)
                .map(Long::parseLong)
                .toList()
                .flatMap(this::saveMediaSet)
                .map(SaveMediaSetResponse::getUrl);
    }

    public static MediaSetUrlFetcher create(List<Long> ids, SyncSource session, String albumName) {
        return new MediaSetUrlFetcher(ids, session, albumName, ProviderFactory.getMediaProvider(), PlatformLocator.getFeatures());
    }

    @Override
    public Single<String> fetch() {
        return Single.just(ids)
                .map(this::toRemoteIds)
                .subscribeOn(Schedulers.io())
                .flatMap(this::requestUrls);
    }
}
