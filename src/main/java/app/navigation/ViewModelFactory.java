/*
 * Supplies ViewModel instances to the AndroidX lifecycle framework from a fixed table of creators
 * keyed by ViewModel class. Each creator builds its model from dependencies fetched through
 * ServiceProvider when the model is created. The single-argument create looks the requested class
 * up and fails for any class not in the table, and the two-argument variant defers to the
 * interface default. getInstance creates one shared factory on its first call and returns it
 * afterwards.
 */
package app.navigation;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.gallavio.domain.mobileconnect.MobileConnectViewModel;

import subscription.PlanViewModel;

import java.util.HashMap;
import java.util.Map;

import app.factory.ServiceProvider;
import functional.BundleSupplier;

public class ViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ViewModelFactory instance;
    /**
     * Lookup uses Class equality, so a key must be the exact requested class; a subclass of a
     * registered model is not found.
     */
    private static final Map<Class, BundleSupplier<? extends ViewModel>> creators = createCreators();

    private static Map<Class, BundleSupplier<? extends ViewModel>> createCreators() {
        final Map<Class, BundleSupplier<? extends ViewModel>> map = new HashMap<>();
        map.put(MobileConnectViewModel.class, ViewModelFactory::createConnectViewModel);
        map.put(PlanViewModel.class, ViewModelFactory::createAppViewModel);
        return map;
    }

    public static ViewModelProvider.Factory getInstance() {
        if (instance == null) {
            instance = new ViewModelFactory();
        }
        return instance;
    }

    private static ViewModel createConnectViewModel() {
        return new MobileConnectViewModel(
                ServiceProvider.getMobileConnectRepository(),
                ServiceProvider.getMobileConnectController(),
                ServiceProvider.getConnectionManager()
        );
    }

    private static ViewModel createAppViewModel() {
        return new PlanViewModel(
                ServiceProvider.getSubscriptionRepository(),
                ServiceProvider.getSubscriptionManager(),
                ServiceProvider.getSubscriptionAnalytics()
        );
    }

    /**
     * Creates a new instance of the given {@link ViewModel} subclass using the given
     * {@code extras}.
     *
     * @param modelClass a {@code Class} whose instance is requested
     * @param extras     an additional information for this creation request
     * @return a newly created ViewModel
     */
    @Override
    public ViewModel create(@NonNull Class modelClass, CreationExtras extras) {
        // The interface default routes to the single-argument create below, so the same table of
        // creators applies here.
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        BundleSupplier<? extends ViewModel> creator = creators.get(modelClass);
        // Any ViewModel class other than the two mapped ones fails here with
        // IllegalArgumentException.
        if (creator == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        ViewModel viewModel = creator.get();
        if (viewModel == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        // The cast is unchecked, but it holds because each creator returns an instance of the
        // class it is keyed under.
        return (T) viewModel;
    }
}
