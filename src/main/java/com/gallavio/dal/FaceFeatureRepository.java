/*
 * Builds the face recognition Feature from stored settings. loadFaceFeatureInfo reads two property
 * keys through the PropertiesHandler, turns their presence into a FaceFeatureInfo and hands it to
 * the configuration to save; it logs and swallows any read error. observeFeature first waits for
 * the configuration to finish loading and then does that load, while observeFeatureFromInfo does
 * it at once. Both pass the result to toFeature, which picks the status from consent, the shown
 * question, face labels and contact count. One shared instance holds the settings reader.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.ContactCountReader;
import com.gallavio.client.source.Labels;
import com.gallavio.features.model.Feature;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FaceFeatureRepository {
    private final String tag = "FaceFeatureRepository";

    private static FaceFeatureRepository instance;

    private PropertiesHandler settingsReader;

    private FaceFeatureRepository() {
        settingsReader = new PropertiesHandler(Controller.getInstance());
    }

    @Deprecated
    public static class FaceFeatureInfo implements Serializable {
        private boolean faceConsentBeenGiven;
        private boolean displayedQuestion;

        public boolean isDisplayedQuestion() {
            return displayedQuestion;
        }

        public boolean isFaceConsentBeenGiven() {
            return faceConsentBeenGiven;
        }

        public void setDisplayedQuestion(boolean displayedQuestion) {
            this.displayedQuestion = displayedQuestion;
        }

        public void setFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.faceConsentBeenGiven = faceConsentBeenGiven;
        }

        /**
         * Sets the flag on this same object and returns it, so calls can be chained as
         * readFaceFeatureInfo does.
         */
        public FaceFeatureInfo withFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            setFaceConsentBeenGiven(faceConsentBeenGiven);
            return this;
        }

        public FaceFeatureInfo withIsDisplayedQuestion(boolean displayedQuestion) {
            setDisplayedQuestion(displayedQuestion);
            return this;
        }

        @Override
        public String toString() {
            return JsonParserImpl.create().toJson(this);
        }
    }

    private Maybe<FaceFeatureInfo> loadFaceFeatureInfo() {
        Vector<String> names = new Vector<>();
        names.add("face-recognition.enable");
        names.add("face-recognition.enable-date");
        // If readFaceFeatureInfo returns null the Maybe completes empty. On success the info is
        // saved before it reaches subscribers. onErrorComplete turns a failure into empty
        // completion after it is logged, so callers never see the error.
        return Maybe.fromCallable(() -> readFaceFeatureInfo(names))
                .doOnSuccess(this::saveFaceFeatureInfo)
                .doOnError(e -> Logger.info(tag, "reading facefeature info failed: " + e))
                .onErrorComplete();
    }

    public static FaceFeatureRepository getInstance() {
        // Created lazily on first call and reused afterwards; the constructor needs
        // Controller.getInstance() to be available.
        if (instance == null) {
            instance = new FaceFeatureRepository();
        }
        return instance;
    }

    private FaceFeatureInfo readFaceFeatureInfo(Vector<String> names) throws Exception {
        HashMap<String, String> values = settingsReader.getProperties(names);
        // A null map yields null, which empties the Maybe in loadFaceFeatureInfo.
        if (values == null) {
            return null;
        } else {
            // Only key presence counts, not the stored values: a map holding just
            // face-recognition.enable gives consent true and displayed question false.
            return new FaceFeatureInfo()
                    .withIsDisplayedQuestion(
                            values.containsKey("face-recognition.enable-date"))
                    .withFaceConsentBeenGiven(values.containsKey("face-recognition.enable"));
        }
    }

    private Feature toFeature(FaceFeatureInfo faceFeatureInfo) {
        Feature feature = new Feature();
        feature.setName("facerecognition");
        feature.setPackages(new ArrayList<>());

        // With consent given, the status is ACTIVE when FACE-origin labels exist, else ACTIVATING.
        // Without consent, a shown question or at least 100 contacts gives ACTIVATABLE, otherwise
        // NOTACTIVATABLE. For example, no consent, no question and 99 contacts gives
        // NOTACTIVATABLE, while 100 contacts gives ACTIVATABLE.
        feature.setStatus(
                faceFeatureInfo.isFaceConsentBeenGiven() ?
                        (this.isFaceFeatureAllowed() ? Feature.Status.ACTIVE : Feature.Status.ACTIVATING) :
                        (faceFeatureInfo.isDisplayedQuestion() ?
                                Feature.Status.ACTIVATABLE :
                                (this.meetsCountThreshold() ?
                                        Feature.Status.ACTIVATABLE :
                                        Feature.Status.NOTACTIVATABLE)
                        )
        );

        return feature;
    }

    public Observable<Feature> observeFeature() {
        return observeFaceFeatureInfo()
                .map(this::toFeatureForFetch);
    }

    @Deprecated
    Observable<FaceFeatureInfo> observeFaceFeatureInfo() {
        // The load starts only after the configuration has loaded, and observeOn moves the rest,
        // reading and saving included, onto the Android main thread. The Observable emits at most
        // one FaceFeatureInfo.
        return Controller.getInstance().getConfiguration().waitUntilLoaded()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(loadFaceFeatureInfo())
                .toObservable();
    }

    protected boolean isFaceFeatureAllowed() {
        return Controller.getInstance().getLabels()
                .hasLabelsWithOrigin(Labels.Origin.Constants.FACE);
    }

    void saveFaceFeatureInfo(FaceFeatureInfo faceFeatureInfo) {
        Logger.info(tag, "saving facefeature info" + faceFeatureInfo);
        Controller.getInstance().getConfiguration().saveFaceFeatureInfo(faceFeatureInfo);
    }

    private Feature toFeatureForEntry(FaceFeatureInfo faceFeatureInfo) throws Exception {
        return toFeature(faceFeatureInfo);
    }

    private Feature toFeatureForFetch(FaceFeatureInfo faceFeatureInfo) throws Exception {
        return toFeature(faceFeatureInfo);
    }

    protected boolean meetsCountThreshold() {
        // A new reader is made on each call; the bound is inclusive, so exactly 100 contacts
        // passes.
        ContactCountReader contactCountReader = new ContactCountReader(Controller.getInstance());
        return contactCountReader.getCount()
                >= 100;
    }

    public Maybe<Feature> observeFeatureFromInfo() {
        return loadFaceFeatureInfo()
                .map(this::toFeatureForEntry);
    }

    void setSettingsReader(PropertiesHandler settingsReader) {
        this.settingsReader = settingsReader;
    }
}
