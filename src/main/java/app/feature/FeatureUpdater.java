/*
 * Turns a feature on or off, each as a Completable.
 */
package app.feature;

import com.gallavio.features.model.Feature;

import io.reactivex.rxjava3.core.Completable;

public interface FeatureUpdater {

    Completable enable(Feature feature);

    Completable disable(Feature feature);
}
