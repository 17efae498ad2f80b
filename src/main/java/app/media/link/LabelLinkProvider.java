/*
 * Produces a share URL for one label. fetch moves onto the IO scheduler and checks that cloud
 * access is enabled. It then asks the media API to create a label share from the label's numeric
 * guid. The returned set id is stored on both the label object and the labels store before the URL
 * is emitted. A failure to store the set id is only logged, so the URL is still emitted.
 */
package app.media.link;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.media.model.SaveMediaSetResponse;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.media.MediaApi;

public class LabelLinkProvider implements UrlSupplier {

    private final Label label;
    private final MediaApi repository;
    private final FeatureFlags connectivity;
    private final Labels labels;

    public LabelLinkProvider(
            Label label,
            MediaApi repository,
            FeatureFlags connectivity,
            Labels labels
    ) {
        this.label = label;
        this.repository = repository;
        this.connectivity = connectivity;
        this.labels = labels;
    }

    private String applySetId(
            Label label,
            SaveMediaSetResponse saveLabelShareResponse
    ) throws Throwable {
        long setId = saveLabelShareResponse.getSetId();
        // The in-memory label is set first, so it keeps the id even when the store update below
        // fails.
        label.setSetId(Long.valueOf(setId));
        updateSetId(label.getId(), Long.valueOf(setId));
        return saveLabelShareResponse.getUrl();
    }

    private static String getSetIdErrorMessage() {
        return "Error updating the label setId";
    }

    /**
     * Throws rather than returning an error Single; because it runs inside flatMap, RxJava turns
     * the NoNetworkException into an onError signal.
     */
    private Single<String> linkLabel(Label label) throws NoNetworkException {
        if (!connectivity.isCloudEnabled()) {
            throw new NoNetworkException();
        }

        // getGuid must hold a decimal long; otherwise parseLong throws NumberFormatException,
        // which also ends the stream with an error before any request is made.
        return repository.createLabelShare(
                Long.parseLong(label.getGuid()),
                null,
                null,
                null
        ).map(
                saveLabelShareResponse -> applySetId(label, saveLabelShareResponse)
        );
    }

    private void updateSetId(
            Long labelId,
            Long setId
    ) {
        try {
            labels.setLabelSetId(labelId, setId);
        } catch (Exception e) {
            Logger.errorWithCause("LabelLinkProvider",
                    LabelLinkProvider::getSetIdErrorMessage,
                    e);
        }
    }

    public static LabelLinkProvider create(Label label, MediaApi repository) {
        return new LabelLinkProvider(label, repository, PlatformLocator.getFeatures(),
                Controller.getInstance().getLabels());
    }

    @Override
    public Single<String> fetch() {
        return Single.just(label)
                .subscribeOn(Schedulers.io())
                .flatMap(this::linkLabel);
    }
}
