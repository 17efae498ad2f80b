package app.feature;

import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import java.util.Optional;

/**
 * One user feature of the account (face recognition, scenes): its status as the feature repository
 * holds it, and its activation or deactivation on the server.
 */
public class UserFeatureManager {

    private final UserFeature userFeature;
    private final FeatureRepository repository;
    private final FeatureUpdater updater;

    public UserFeatureManager(UserFeature userFeature, FeatureRepository repository, FeatureUpdater updater) {
        this.userFeature = userFeature;
        this.repository = repository;
        this.updater = updater;
    }

    public Observable<Feature> observe() {
        return repository.observeFeature(userFeature);
    }

    public Optional<Feature> getFeatureImmediate() {
        return repository.findFeature(userFeature);
    }

    /**
     * A feature the repository does not know yet is left as it is.
     */
    public Completable activate() {
        return Maybe.fromOptional(repository.findFeature(userFeature)).flatMapCompletable(updater::enable);
    }

    public Completable disable() {
        return Maybe.fromOptional(repository.findFeature(userFeature)).flatMapCompletable(updater::disable);
    }
}
