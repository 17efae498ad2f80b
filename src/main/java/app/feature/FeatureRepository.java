/*
 * Read side for features: a synchronous lookup of one feature for a user feature, streams
 * observing that feature or the whole list, and a refresh returned as a Completable.
 */
package app.feature;

import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import java.util.Optional;

public interface FeatureRepository {
    Optional<Feature> findFeature(UserFeature userFeature);
    Observable<Feature> observeFeature(UserFeature userFeature);
    Completable refresh();
    Observable<List<Feature>> getFeatures();
}
