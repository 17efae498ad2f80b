/*
 * Wires the provider chain that yields the AppUpdateManager. A context provider reads the
 * ContextModule, and each later provider, wrapped by CachedProvider.of, is built from the ones
 * before it. appUpdateManager pulls its result from the last provider in the chain.
 */
package appupdate;

import updatecore.CachedProvider;
import updatecore.Provider;

final class AppUpdateComponentImpl implements AppUpdateComponent {
    private final AppUpdateComponentImpl self = this;
    private final Provider contextProvider;
    private final Provider updateServiceSupplier;
    private final Provider updateServiceBinder;
    private final Provider connectionProvider;
    private final Provider managerProvider;
    private final Provider managerSupplier;

    AppUpdateComponentImpl(ContextModule contextModule, ActivityModule activityModule) {
        // Assignment order matters: each provider takes earlier fields, which would still be null
        // if they were assigned later.
        this.contextProvider = new ContextProvider(contextModule);
        this.updateServiceSupplier = CachedProvider.of(new UpdateServiceSupplier(this.contextProvider));
        this.updateServiceBinder = CachedProvider.of(new UpdateServiceBinder(this.contextProvider, this.updateServiceSupplier));
        this.connectionProvider = CachedProvider.of(new ConnectionProvider(this.contextProvider));
        this.managerProvider = CachedProvider.of(new ManagerProvider(this.updateServiceBinder, this.connectionProvider, this.contextProvider));
        this.managerSupplier = CachedProvider.of(new ManagerSupplier(this.managerProvider));
    }

    @Override
    public final AppUpdateManager appUpdateManager() {
        // The cast is needed because the raw Provider's get returns Object.
        return (AppUpdateManager) this.managerSupplier.get();
    }
}
